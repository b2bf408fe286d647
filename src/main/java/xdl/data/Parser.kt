/*
 * Turns XDL source text into a syntax tree by recursive descent and stops at the first syntax
 * error. parse builds the SourceMap first, so both outcomes carry it. Reader walks the text with a
 * single cursor: every production skips whitespace before it looks at the next character, and any
 * error throws a private Failure that parse turns into a single ParseError. Values are strings,
 * booleans, symbols, headed or headless blocks, lists and maps, each with start and end offsets.
 */
package xdl.data

import xdl.data.ast.BlockValue
import xdl.data.ast.BooleanValue
import xdl.data.ast.Identifier
import xdl.data.ast.ListValue
import xdl.data.ast.MapValue
import xdl.data.ast.Property
import xdl.data.ast.StringValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.data.ast.XdlFile
import xdl.text.SourceMap

/** One syntax error at offset [loc]. */
class ParseError(val loc: Int, val message: String)

/** The outcome of [Parser.parse]: the file, or the errors; either way the document's [sourceMap]. */
sealed class ParseResult(val sourceMap: SourceMap) {
  class Valid(val file: XdlFile, sourceMap: SourceMap) : ParseResult(sourceMap)
  class Invalid(val errors: List<ParseError>, sourceMap: SourceMap) : ParseResult(sourceMap)
}

/** Parses XDL documents: `body*`, each body a qualified name and a block. */
object Parser {

  fun parse(documentName: String, source: String): ParseResult {
    val sourceMap = SourceMap(source)
    return try {
      // Only Failure is caught; any other exception propagates to the caller.
      ParseResult.Valid(Reader(source).file(documentName), sourceMap)
    } catch (e: Failure) {
      // The first error ends the parse.
      ParseResult.Invalid(listOf(ParseError(e.loc, e.message!!)), sourceMap)
    }
  }

  /**
   * Thrown from anywhere in Reader to unwind the whole descent; loc is the offset at which the
   * error is reported.
   */
  private class Failure(val loc: Int, message: String) : Exception(message)

  /** A recursive-descent reader over [text]; [pos] always sits on the next token after [skip]. */
  private class Reader(private val text: String) {
    /**
     * Offset of the next unread character; it only moves forward, except when listOrMap rewinds
     * after its look-ahead.
     */
    private var pos = 0

    fun file(documentName: String): XdlFile {
      val bodies = ArrayList<BlockValue>()
      // skip returns the offset after any whitespace, so trailing whitespace ends the loop instead
      // of starting another body.
      while (skip() < text.length) {
        // start is taken after skip, so a body's range begins at its head rather than at the
        // whitespace before it.
        val start = pos
        bodies.add(block(qname(), start))
      }
      // A blank or empty document gives a file with no bodies.
      return XdlFile(documentName, bodies, 0)
    }

    private fun skip(): Int {
      while (pos < text.length && text[pos].isWhitespace()) pos++
      return pos
    }

    /**
     * Returns null at end of input, which callers treat as the end-of-input signal; as a side
     * effect it advances pos past whitespace.
     */
    private fun peek(): Char? = if (skip() < text.length) text[pos] else null

    private fun expect(c: Char) {
      // Consumes c only when it is the next non-whitespace character; otherwise it fails at the
      // current offset.
      if (peek() != c) fail("expected '$c'")
      pos++
    }

    private fun fail(message: String): Nothing {
      // Messages read like "expected '}' but found end of input" and name the character at pos.
      val found = peek()?.let { "'$it'" } ?: "end of input"
      throw Failure(pos, "$message but found $found")
    }

    private fun identifier(): Identifier {
      val start = skip()
      // A name starts with a letter or underscore and continues with letters, digits or
      // underscores, so 9a fails while _a9 is read as one identifier.
      if (start >= text.length || !(text[start].isLetter() || text[start] == '_')) fail("expected a name")
      while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_')) pos++
      return Identifier(text.substring(start, pos), start)
    }

    private fun qname(): List<Identifier> {
      val parts = arrayListOf(identifier())
      // Whitespace is allowed around dots, because peek and identifier both skip it: "a . b" reads
      // as [a, b].
      while (peek() == '.') {
        pos++
        parts.add(identifier())
      }
      return parts
    }

    /** `'{' property* '}'`, with the [head] read before it from [start]. */
    private fun block(head: List<Identifier>?, start: Int): BlockValue {
      expect('{')
      val properties = ArrayList<Property>()
      // Loops until the closing brace; reaching end of input inside the block fails instead of
      // looping forever, because peek returns null there.
      while (peek() != '}') {
        if (peek() == null) fail("expected '}'")
        // Each property is a name followed directly by a value; properties need no separator
        // between them.
        properties.add(Property(identifier(), value()))
      }
      // Consumes the '}', so endLoc lies just past it.
      pos++
      return BlockValue(head, properties, start, pos)
    }

    private fun value(): Value {
      val start = skip()
      // The first character chooses the production; any other character must start a name.
      return when (peek()) {
        '"' -> string()
        '{' -> block(null, start)
        '[' -> listOrMap()
        else -> {
          val name = qname()
          when {
            // A name followed directly by a brace is a block's head, so foo.Bar { } is a headed
            // block.
            peek() == '{' -> block(name, start)
            // true and false are special only as single-part names; a.true stays a symbol.
            name.size == 1 && name[0].name == "true" -> BooleanValue(true, start, pos)
            name.size == 1 && name[0].name == "false" -> BooleanValue(false, start, pos)
            else -> SymbolValue(name, start, pos)
          }
        }
      }
    }

    private fun string(): StringValue {
      // start is the opening quote's offset, and an unterminated string is reported there rather
      // than at the end of the text.
      val start = pos++
      val out = StringBuilder()
      while (true) {
        if (pos >= text.length) throw Failure(start, "unterminated string")
        // Only \", \\ and \n are escapes; any other, including a backslash at the very end of
        // input, fails at the backslash's offset.
        when (val c = text[pos++]) {
          '"' -> return StringValue(out.toString(), start, pos)
          '\\' -> out.append(
            when (text.getOrNull(pos++)) {
              '"' -> '"'
              '\\' -> '\\'
              'n' -> '\n'
              else -> throw Failure(pos - 2, "unknown escape")
            },
          )
          else -> out.append(c)
        }
      }
    }

    /** A list, or a map when the first item is `name:`. */
    private fun listOrMap(): Value {
      // start is the offset of '['; [] returns at once as an empty list, so an empty literal is
      // never a map.
      val start = pos++
      if (peek() == ']') return ListValue(emptyList(), start, ++pos)
      val mark = pos
      // Looks ahead one identifier and a colon to choose between map and list, then rewinds pos to
      // mark: [a: x] is a map, while [a, b] and [a.b] are lists.
      val isMap = peek()?.let { it.isLetter() || it == '_' } == true && run {
        identifier()
        (peek() == ':').also { pos = mark }
      }
      val items = ArrayList<Value>()
      val entries = ArrayList<Pair<Identifier, Value>>()
      // Items are separated by commas, and the loop ends at the first non-comma, so a trailing
      // comma makes the next read fail on ']'.
      while (true) {
        // Once isMap is chosen, every entry must be key: value; a bare value later on fails at
        // identifier or at expect(':').
        if (isMap) {
          val key = identifier()
          expect(':')
          entries.add(key to value())
        } else {
          items.add(value())
        }
        if (peek() != ',') break
        pos++
      }
      expect(']')
      return if (isMap) MapValue(entries, start, pos) else ListValue(items, start, pos)
    }
  }
}
