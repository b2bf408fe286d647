/*
 * Defines the type model that XDL values are checked against, and the evaluated values that
 * result. Each type has a display name, used both in errors and as a union value's branch name.
 * Records take mutable field maps, so fields can be added once all types exist. Effective values
 * are data classes compared structurally, which is how DefaultsComposer tells agreeing authors
 * from disagreeing ones. The remaining types carry errors, warnings, composed defaults, and the
 * two lookup interfaces the evaluator calls.
 */
package xdl.eval

/** A qualified type name; prints as `a.b.C`. */
data class QName(val parts: List<String>) {
  val simpleName: String get() = parts.last()

  override fun toString() = parts.joinToString(".")

  companion object {
    // Splits on every dot: of("a.b.C") gives parts [a, b, C], and toString joins them back.
    fun of(name: String) = QName(name.split('.'))
  }
}

/** The type of a value: String, Boolean, an enum, a list, a union or a record. */
sealed class XdlType {
  /** The name a value reports as its branch ([EffectiveValue.type]), and the name errors use. */
  abstract val simpleName: String
}

object StringType : XdlType() {
  override val simpleName = "String"
}

object BooleanType : XdlType() {
  override val simpleName = "Boolean"
}

/** A closed set of symbols. */
class EnumType(val qname: QName, val symbols: Set<String>) : XdlType() {
  override val simpleName get() = qname.simpleName
}

class ListType(val element: XdlType) : XdlType() {
  /**
   * Lists are named after their element: a list of String prints [String], and a list of such
   * lists prints [[String]].
   */
  override val simpleName get() = "[${element.simpleName}]"
}

/** A value of the first of [branches] that it fits. */
class UnionType(val qname: QName, val branches: List<XdlType>) : XdlType() {
  /**
   * A union is named by its own qname, not by its branches.
   */
  override val simpleName get() = qname.simpleName
}

/** Named fields; [fields] is filled after every type exists, so records may refer to each other. */
class RecordType(val qname: QName, val fields: MutableMap<String, Field> = LinkedHashMap()) : XdlType() {
  /**
   * Records are named by the last part of their qname, so records in different packages can share
   * an error name.
   */
  override val simpleName get() = qname.simpleName
}

/** A record's field, with the value it takes when nothing else sets it. */
class Field(val name: String, val type: XdlType, val builtinDefault: EffectiveValue? = null)

/** An evaluated value; its [type] is the branch a union value took. */
sealed class EffectiveValue {
  abstract val type: XdlType
}

data class EffectiveString(val value: String) : EffectiveValue() {
  /**
   * A string's type is always StringType, so two strings are equal exactly when their texts are
   * equal.
   */
  override val type get() = StringType
}

data class EffectiveBoolean(val value: Boolean) : EffectiveValue() {
  override val type get() = BooleanType
}

/**
 * The enum type takes part in equality, and EnumType compares by identity, so the same symbol of
 * two enum types is unequal.
 */
data class EffectiveSymbol(val name: String, override val type: EnumType) : EffectiveValue()

/**
 * ListType compares by identity, so two lists are equal only with the same ListType instance and
 * equal items.
 */
data class EffectiveList(val items: List<EffectiveValue>, override val type: ListType) : EffectiveValue()

/** A record's set fields; an unset field has no entry. */
data class EffectiveRecord(override val type: RecordType, val fields: Map<String, EffectiveValue>) : EffectiveValue()

/** A document's activations, one per body, in source order; [record] is the first. */
class EffectiveDefinition(val activations: List<EffectiveRecord>) {
  /**
   * The first activation; Evaluator's result never builds a definition without activations, giving
   * null instead.
   */
  val record: EffectiveRecord get() = activations.first()
}

/** An evaluation error at [loc] in [documentName]. */
data class EvalError(val loc: Int, val documentName: String, val message: String, val endLoc: Int = loc)

/** A non-fatal finding while composing defaults. */
data class RegistryWarning(val documentName: String, val loc: Int, val message: String)

/** The composed defaults per (type, field), with the errors and warnings of composing them. */
class DefaultsEnvironment(
  val defaults: Map<Pair<QName, String>, EffectiveValue>,
  val errors: List<EvalError> = emptyList(),
  val warnings: List<RegistryWarning> = emptyList(),
) {
  companion object {
    /**
     * An environment with no defaults, errors or warnings.
     */
    val EMPTY = DefaultsEnvironment(emptyMap())
  }
}

/** Finds the default of a record type's field in a [DefaultsEnvironment]. */
fun interface DefaultsRuleResolver {
  fun find(environment: DefaultsEnvironment, type: QName, field: String): EffectiveValue?
}

/** Finds a visible preset by name. */
fun interface PresetResolver {
  fun find(name: String): EffectiveRecord?
}

/** Sees no preset. */
val noPresets = PresetResolver { null }
