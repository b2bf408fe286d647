/*
 * Defines the syntax tree the parser builds. Every value records its start offset and exclusive
 * end offset, and identifiers keep their own offsets. A block's optional qualified head tells file
 * bodies and typed or preset-based values apart from plain nested blocks. Positions stay raw
 * offsets; lines and columns come from a SourceMap.
 */
package xdl.data.ast

/** A name as written, at offset [loc]. */
class Identifier(val name: String, val loc: Int)

/** A value as written, from offset [loc] up to (not including) [endLoc]. */
sealed class Value(val loc: Int, val endLoc: Int)

/** A string literal, escapes already decoded. */
class StringValue(val value: String, loc: Int, endLoc: Int) : Value(loc, endLoc)

/** `true` or `false`. */
class BooleanValue(val value: Boolean, loc: Int, endLoc: Int) : Value(loc, endLoc)

/** A bare (possibly qualified) name: an enum symbol, or a type name in a schema. */
class SymbolValue(val parts: List<Identifier>, loc: Int, endLoc: Int) : Value(loc, endLoc) {
  /** The parts joined with dots. */
  val name: String get() = parts.joinToString(".") { it.name }
}

/** `head? { property* }`; a file's bodies are blocks with a head. */
class BlockValue(val head: List<Identifier>?, val properties: List<Property>, loc: Int, endLoc: Int) : Value(loc, endLoc) {
  /** The head's last part, or null for a headless block. */
  val simpleName: Identifier? get() = head?.last()
}

/** `[ value, … ]`. */
class ListValue(val items: List<Value>, loc: Int, endLoc: Int) : Value(loc, endLoc)

/** `[ key: value, … ]`. */
class MapValue(val entries: List<Pair<Identifier, Value>>, loc: Int, endLoc: Int) : Value(loc, endLoc)

/** `name value` inside a block. */
class Property(val name: Identifier, val value: Value) {
  /**
   * A property's position is its name's offset, so errors about a property point at its name.
   */
  val loc: Int get() = name.loc
}

/** A parsed document: its [bodies] in source order. */
class XdlFile(val documentName: String, val bodies: List<BlockValue>, val loc: Int)
