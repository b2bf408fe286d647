/*
 * Evaluates parsed XDL documents against a schema registry and turns each body into an
 * EffectiveRecord. Both entry points create a Session holding the registry, the visible presets, a
 * default lookup and an error list. body resolves a head to a record type or a preset. record
 * fills fields from the preset, then from the written properties, then from defaults. value checks
 * each written value against its field's type and reports misfits instead of throwing. result
 * pairs the surviving activations with the errors collected.
 */
package xdl.eval

import xdl.data.ast.BlockValue
import xdl.data.ast.BooleanValue
import xdl.data.ast.ListValue
import xdl.data.ast.MapValue
import xdl.data.ast.StringValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.data.ast.XdlFile
import xdl.text.SourceMap

/** The evaluated [definition] (null for a document without bodies) and the [errors] found. */
class EvalResult(val definition: EffectiveDefinition?, val errors: List<EvalError>)

/** Evaluates a parsed document against a [SchemaRegistry]: each body becomes an activation. */
object Evaluator {
  /** The rule properties of a body: not fields, read by the defaults composer. */
  const val DEFAULTS = "defaults"
  /**
   * In a top-level body both names are shape-checked and then skipped rather than read as fields;
   * DefaultsComposer reads their contents.
   */
  const val PRESETS = "presets"

  /**
   * Evaluates every body; an unset field takes the preset's value, then the default that
   * [ruleResolver] finds in [defaults], then the field's built-in default.
   */
  fun evaluate(
    registry: SchemaRegistry,
    file: XdlFile,
    sourceMap: SourceMap,
    defaults: DefaultsEnvironment,
    ruleResolver: DefaultsRuleResolver,
    presets: PresetResolver,
  ): EvalResult {
    // Adapts the resolver and the composed environment into the session's (type, field) lookup.
    val session = Session(registry, file.documentName, sourceMap, presets) { type, field ->
      ruleResolver.find(defaults, type, field)
    }
    // A body with an unknown head is dropped after its error is recorded; the rest keep source
    // order.
    return session.result(file.bodies.mapNotNull { session.body(it, null) })
  }

  /**
   * Evaluates only the properties named in [names] of each body whose head names a type of
   * [registry]; no defaults and no presets.
   */
  fun evaluateSelectingNested(registry: SchemaRegistry, file: XdlFile, sourceMap: SourceMap, names: Set<String>): EvalResult {
    val session = Session(registry, file.documentName, sourceMap, noPresets) { _, _ -> null }
    // Bodies whose head names no registry type are skipped without an error; head!! holds because
    // the parser gives every file body a head.
    val bodies = file.bodies.filter { body -> registry.recordFor(body.head!!.map { it.name }) != null }
    // Properties outside names are ignored without errors, and built-in defaults still fill every
    // unset field, including unselected ones.
    return session.result(bodies.mapNotNull { session.body(it, names) })
  }

  /** One evaluation of one document; collects its [errors]. */
  internal class Session(
    private val registry: SchemaRegistry,
    private val documentName: String,
    private val sourceMap: SourceMap?,
    private val presets: PresetResolver,
    private val defaultFor: (QName, String) -> EffectiveValue?,
  ) {
    val errors = ArrayList<EvalError>()

    /**
     * No activations give a null definition; the errors are returned either way.
     */
    fun result(activations: List<EffectiveRecord>) =
      EvalResult(activations.takeIf { it.isNotEmpty() }?.let(::EffectiveDefinition), errors)

    /** A body, of the type or preset its head names; only the [selected] properties when given. */
    fun body(block: BlockValue, selected: Set<String>?): EffectiveRecord? {
      val (type, preset) = headed(block) ?: return null
      // rules = true lets a top-level body hold the defaults and presets properties.
      return record(block, type, preset, selected, rules = true)
    }

    /** A value of [type], or null after reporting why [value] does not fit it. */
    fun value(value: Value, type: XdlType): EffectiveValue? {
      // The error count taken before the attempt tells whether a nested check has already reported
      // the misfit.
      val before = errors.size
      // An enum value must be a symbol whose dotted name is one of the type's symbols exactly; a
      // list fails as a whole if any item fails.
      val result = when (type) {
        is StringType -> (value as? StringValue)?.let { EffectiveString(it.value) }
        is BooleanType -> (value as? BooleanValue)?.let { EffectiveBoolean(it.value) }
        is EnumType -> (value as? SymbolValue)?.name?.takeIf { it in type.symbols }?.let { EffectiveSymbol(it, type) }
        // Every item is evaluated, so that each misfit is reported.
        is ListType -> (value as? ListValue)?.items?.map { value(it, type.element) }
          ?.takeIf { null !in it }?.let { EffectiveList(it.filterNotNull(), type) }
        is UnionType -> type.branches.firstNotNullOfOrNull { branch ->
          val trial = Session(registry, documentName, sourceMap, presets, defaultFor)
          // Each branch is tried in a throwaway session, so a failing branch's errors are
          // discarded, and the first branch that fits without errors wins: "x" against a
          // Boolean-or-String union takes the String branch. When no branch fits, only the generic
          // expected message below is reported.
          trial.value(value, branch)?.takeIf { trial.errors.isEmpty() }
        }
        is RecordType -> (value as? BlockValue)?.let { block ->
          val (named, preset) = if (block.head == null) type to null else headed(block) ?: return null
          // A headed nested block must name exactly this record type, by identity, or a preset of
          // it. These early returns leave their own error and skip the generic message below.
          if (named !== type) return error(block.loc, "expected ${type.qname} but found ${named.qname}")
          // rules = false: inside a nested block, defaults and presets are ordinary names, checked
          // against the record's fields.
          record(block, type, preset, null, rules = false)
        }
      }
      // A nested misfit was reported already; otherwise the value itself is the misfit.
      if (result == null && errors.size == before) error(value.loc, "expected ${type.simpleName}", value.endLoc)
      return result
    }

    /** The record type, and preset, that a block's head names; null after reporting an unknown head. */
    private fun headed(block: BlockValue): Pair<RecordType, EffectiveRecord?>? {
      // head!! holds because callers pass only headed blocks.
      val head = block.head!!.map { it.name }
      registry.recordFor(head)?.let { return it to null }
      // Presets are found by the dotted head and only after the registry misses, so a type with
      // the same name hides a preset.
      presets.find(head.joinToString("."))?.let { return it.type to it }
      return error(block.loc, "unknown type '${head.joinToString(".")}'")
    }

    private fun record(block: BlockValue, type: RecordType, preset: EffectiveRecord?, selected: Set<String>?, rules: Boolean): EffectiveRecord {
      // Starts from a copy of the preset's fields, so written properties override them while the
      // preset itself stays unchanged.
      val values = LinkedHashMap(preset?.fields ?: emptyMap())
      // Remembers where each field was first written, so that a second write can be rejected.
      val setAt = HashMap<String, Int>()
      for (property in block.properties) {
        val name = property.name.name
        // With a selection, unselected properties are skipped before any check, so even an unknown
        // name outside the selection raises no error.
        if (selected != null && name !in selected) continue
        if (rules && name == DEFAULTS) {
          if (property.value !is BlockValue) error(property.value.loc, "'$DEFAULTS' must be a block")
          continue
        }
        if (rules && name == PRESETS) {
          if (property.value !is MapValue) error(property.value.loc, "'$PRESETS' must be a map of named blocks")
          continue
        }
        val field = type.fields[name]
        if (field == null) {
          error(property.loc, "unknown property '$name' for ${type.qname}")
          continue
        }
        // A duplicate is reported at its second occurrence, citing the first one's line and column
        // when a source map is present; the second value is never evaluated.
        val first = setAt.putIfAbsent(name, property.loc)
        if (first != null) {
          val at = sourceMap?.resolve(first)?.let { " at ${it.line}:${it.column}" } ?: ""
          error(property.loc, "property '$name' is already set$at")
          continue
        }
        // A misfitting value is reported by value and leaves the field unset, so the defaults
        // below may still fill it.
        value(property.value, field.type)?.let { values[name] = it }
      }
      // Fills unset fields in declaration order, using the composed default first and then the
      // built-in one; a field with neither stays absent, and preset or written values are never
      // overridden.
      for (field in type.fields.values) {
        if (field.name in values) continue
        (defaultFor(type.qname, field.name) ?: field.builtinDefault)?.let { values[field.name] = it }
      }
      return EffectiveRecord(type, values)
    }

    /**
     * Returns null typed as Nothing?, so callers can report an error and return null in one step;
     * endLoc defaults to loc, giving a point range.
     */
    private fun error(loc: Int, message: String, endLoc: Int = loc): Nothing? {
      errors.add(EvalError(loc, documentName, message, endLoc))
      return null
    }
  }
}
