/*
 * Turns character offsets into 1-based line and column pairs for diagnostics by recording each
 * line's start offset once and binary-searching those offsets on each lookup.
 */
package xdl.text

/** A 1-based line and column in a document. */
data class SourceLocation(val line: Int, val column: Int)

/** Resolves 0-based character offsets of [source] to [SourceLocation]s. */
class SourceMap(source: String) {

  /** The offset at which each line starts, in order. */
  private val lineStarts: IntArray =
    (listOf(0) + source.indices.filter { source[it] == '\n' }.map { it + 1 }).toIntArray()

  /** The line and column of [offset]; an offset past the end stays on the last line. */
  fun resolve(offset: Int): SourceLocation {
    val found = lineStarts.binarySearch(offset)
    // A miss gives -(insertion point) - 1: the line is the one that starts before the offset.
    val line = if (found >= 0) found else -found - 2
    return SourceLocation(line + 1, offset - lineStarts[line] + 1)
  }
}

/** `name:line:column`, the prefix of every located diagnostic. */
fun locationPrefix(name: String, location: SourceLocation): String =
  "$name:${location.line}:${location.column}"
