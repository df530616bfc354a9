package com.altatix.refactor.plan

/** Offsets <-> line and column, against one text, built once. */
class LineIndex(private val text: String) {

  /** The offset each line begins at; line 0 always begins at 0. */
  private val starts: IntArray =
    ArrayList<Int>(64).let { all ->
      all.add(0)
      // Only '\n' ends a line, so a '\r' before it counts in the line's length.
      for (i in text.indices) if (text[i] == '\n') all.add(i + 1)
      all.toIntArray()
    }

  val lines: Int get() = starts.size

  /** Positions are 0-based; columns count UTF-16 code units. */
  fun offset(line: Int, column: Int): Int {
    require(line >= 0 && column >= 0) { "A position is never negative: $line:$column" }
    // A line past the last clamps to the text's end; a long column clamps to its own line's end.
    if (line >= starts.size) return text.length
    return starts[line] + column.coerceAtMost(lineLength(line))
  }

  /** The length of the line's content, without its newline. */
  fun lineLength(line: Int): Int {
    // For "ab\ncd", starts are [0, 3], so line 0 ends at 2 and has length 2.
    val end = if (line + 1 < starts.size) starts[line + 1] - 1 else text.length
    return end - starts[line]
  }

  fun line(line: Int): String = text.substring(starts[line], starts[line] + lineLength(line))

  /** The line a text-relative offset lies on. An offset at the end names the last line. */
  fun lineOf(offset: Int): Int {
    var lo = 0
    var hi = starts.size - 1
    while (lo < hi) {
      // Rounding up makes lo = mid always advance, so the loop ends.
      val mid = (lo + hi + 1) ushr 1
      if (starts[mid] <= offset) lo = mid else hi = mid - 1
    }
    return lo
  }

  fun range(start: Int, end: Int): TextRange {
    require(0 <= start && start <= end && end <= text.length) {
      "Not a range of the text: $start..$end of ${text.length}"
    }
    val firstLine = lineOf(start)
    val lastLine = lineOf(end)
    return TextRange(
      start = start,
      end = end,
      startLine = firstLine,
      startColumn = start - starts[firstLine],
      endLine = lastLine,
      endColumn = end - starts[lastLine],
    )
  }

  fun range(startLine: Int, startColumn: Int, endLine: Int, endColumn: Int): TextRange {
    val start = offset(startLine, startColumn)
    // An end before the start gives an empty range at the start.
    return range(start, maxOf(start, offset(endLine, endColumn)))
  }
}
