/*
 * Composes the defaults and presets that several documents contribute into one environment.
 * contributionsFor splits each body's defaults and presets properties into single-field defaults
 * and named presets, each tagged with its document, layer and author. resolve evaluates each one
 * against the registry in an isolated session, groups the defaults by type and field, keeps the
 * highest layer, and settles disagreements between authors through the AuthorityOrder. The result
 * holds the defaults, errors and warnings, plus per-layer presets that presetResolver later
 * narrows to what a given layer may see.
 */
package xdl.defaults

import xdl.data.ast.BlockValue
import xdl.data.ast.Identifier
import xdl.data.ast.MapValue
import xdl.data.ast.Property
import xdl.data.ast.Value
import xdl.data.ast.XdlFile
import xdl.eval.DefaultsEnvironment
import xdl.eval.DefaultsRuleResolver
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveValue
import xdl.eval.EvalError
import xdl.eval.Evaluator
import xdl.eval.PresetResolver
import xdl.eval.QName
import xdl.eval.RegistryWarning
import xdl.eval.SchemaRegistry
import xdl.eval.noPresets

/** One rule of a document: a default for one field, or one named preset. */
sealed class Contribution(val documentName: String, val layer: LayerId, val author: ContributorId) {
  /** `defaults { type { field value } }`; [field] is null when the type's entry is not a block. */
  class Default(documentName: String, layer: LayerId, author: ContributorId, val type: Identifier, val field: Property?) :
    Contribution(documentName, layer, author)

  /** `presets [ name: head { … } ]`. */
  class Preset(documentName: String, layer: LayerId, author: ContributorId, val name: Identifier, val block: Value) :
    Contribution(documentName, layer, author)
}

/** The composed [environment], the [ruleResolver] that reads it, and each layer's presets. */
class DefaultsResolution(
  val environment: DefaultsEnvironment,
  val ruleResolver: DefaultsRuleResolver,
  internal val ladder: Layers,
  internal val presets: Map<LayerId, Map<String, EffectiveRecord>>,
)

/** Collects the defaults and presets of documents and composes them across layers and authors. */
object DefaultsComposer {

  /** Reads the default of (type, field) from the environment. */
  val ruleResolver = DefaultsRuleResolver { environment, type, field -> environment.defaults[type to field] }

  /** One contribution per default and per preset in the bodies of [file]. */
  fun contributionsFor(
    documentName: String,
    file: XdlFile,
    registry: SchemaRegistry,
    layer: LayerId,
    author: ContributorId,
  ): List<Contribution> = file.bodies.flatMap { body ->
    val defaults = body.properties.filter { it.name.name == Evaluator.DEFAULTS }.map { it.value }
      .filterIsInstance<BlockValue>().flatMap { it.properties }.flatMap { typed ->
        (typed.value as? BlockValue)?.properties?.map { Contribution.Default(documentName, layer, author, typed.name, it) }
          ?: listOf(Contribution.Default(documentName, layer, author, typed.name, null))
      }
    // Only the body's first presets property counts; a value that is not a map contributes no
    // presets here.
    val presets = (registry.presetRuleProperty(body)?.value as? MapValue)?.entries.orEmpty()
      .map { (name, block) -> Contribution.Preset(documentName, layer, author, name, block) }
    // Defaults come before presets in the result. Every defaults property of a body contributes,
    // and a non-block one contributes nothing. A type entry whose value is not a block yields one
    // Default with a null field, so that resolve can report it.
    defaults + presets
  }

  /**
   * Checks each rule against [registry] and composes them: per (type, field) the highest layer of
   * [ladder] wins; within it, of authors that disagree, the one that [authority] ranks above all the
   * others, else a warning and no default.
   */
  fun resolve(
    contributions: List<Contribution>,
    ladder: Layers,
    authority: AuthorityOrder,
    registry: SchemaRegistry,
  ): DefaultsResolution {
    // Errors from every rule's session collect here, and a failing rule never stops the others
    // from composing.
    val errors = ArrayList<EvalError>()
    val warnings = ArrayList<RegistryWarning>()
    // Keyed by (type qname, field name); insertion order is kept, which fixes the order in which
    // conflict warnings are raised.
    val candidates = LinkedHashMap<Pair<QName, String>, MutableList<Pair<Contribution.Default, EffectiveValue>>>()
    // Presets are stored per layer and by name; a later preset with the same name in the same
    // layer replaces the earlier one.
    val presets = HashMap<LayerId, MutableMap<String, EffectiveRecord>>()
    for (contribution in contributions) {
      // Each rule is checked in its own document, with no defaults and no presets of its own.
      val session = Evaluator.Session(registry, contribution.documentName, null, noPresets) { _, _ -> null }
      // Errors go into the session's own list, and are copied out together with its evaluation
      // errors at the end of each iteration.
      fun error(loc: Int, message: String) = session.errors.add(EvalError(loc, contribution.documentName, message))
      when (contribution) {
        is Contribution.Default -> {
          // The type is looked up as a one-part head, so recordFor capitalizes it and falls back
          // to a simple-name search: an entry named android finds a record whose simple name is
          // Android.
          val type = registry.recordFor(listOf(contribution.type.name))
          val property = contribution.field
          // field stays null when either the type or the property is missing; the checks below
          // test the type first, so that case reports the unknown type and each rule reports at
          // most one such error.
          val field = property?.let { type?.fields?.get(it.name.name) }
          when {
            type == null -> error(contribution.type.loc, "unknown type '${contribution.type.name}' in defaults")
            property == null -> error(contribution.type.loc, "defaults for '${contribution.type.name}' must be a block")
            field == null -> error(property.loc, "unknown property '${property.name.name}' for ${type.qname}")
            else -> session.value(property.value, field.type)?.let {
              candidates.getOrPut(type.qname to field.name) { ArrayList() }.add(contribution to it)
            }
          }
        }
        is Contribution.Preset -> {
          // A preset must be a headed block, and because the session sees no presets, its head has
          // to name a registry type, not another preset.
          val block = contribution.block as? BlockValue
          if (block?.head == null) error(contribution.block.loc, "preset '${contribution.name.name}' must be a block with a head")
          else session.body(block, null)?.let { presets.getOrPut(contribution.layer) { HashMap() }[contribution.name.name] = it }
        }
      }
      errors.addAll(session.errors)
    }
    val defaults = HashMap<Pair<QName, String>, EffectiveValue>()
    for ((key, entries) in candidates) {
      // Only the highest-ranked layer among this key's candidates counts; for example, with
      // settings ranked above plugin, settings entries displace every plugin entry.
      val top = entries.maxOf { ladder.rank(it.first.layer) }
      // An author's last value in the winning layer is its value.
      val byAuthor = entries.filter { ladder.rank(it.first.layer) == top }.associateBy { it.first.author }
      // An author wins when every other top-layer author either gives an equal value or is
      // outranked by it; with a single author, or when all agree, the first author wins at once.
      // If A says x, B says y and A outranks B, A wins; under AuthorityOrder.NONE, nobody wins.
      val winner = byAuthor.entries.firstOrNull { (author, entry) ->
        byAuthor.all { (other, rival) -> rival.second == entry.second || authority.outranks(author, other) }
      }
      if (winner != null) {
        defaults[key] = winner.value.second
      } else {
        // The warning points at the first top-layer author's field; that field is non-null,
        // because only Defaults with a field ever become candidates.
        val first = byAuthor.values.first().first
        // Names every top-layer author, such as 'a' and 'b', including those that agree with each
        // other.
        val authors = byAuthor.keys.joinToString(" and ") { "'${it.id}'" }
        warnings.add(RegistryWarning(first.documentName, first.field!!.loc, "conflicting defaults for '${key.first.simpleName}.${key.second}' from $authors"))
      }
    }
    // Hands out the same ruleResolver, so evaluation reads the defaults under the keys built here.
    return DefaultsResolution(DefaultsEnvironment(defaults, errors, warnings), ruleResolver, ladder, presets)
  }
}

/** The presets of the layer labelled [layerLabel] and those below it; a higher layer wins a name. */
fun presetResolver(resolution: DefaultsResolution, layerLabel: String): PresetResolver {
  val visible = HashMap<String, EffectiveRecord>()
  val order = resolution.ladder.order
  // Takes the layers up to and including the labelled one, lowest first, so putAll lets a higher
  // layer overwrite a lower layer's preset of the same name. An unknown label makes indexOfFirst
  // return -1, and then no layer is visible.
  order.take(order.indexOfFirst { it.label == layerLabel } + 1).forEach { resolution.presets[it]?.let(visible::putAll) }
  // The visible map is built once, when the resolver is made.
  return PresetResolver { visible[it] }
}
