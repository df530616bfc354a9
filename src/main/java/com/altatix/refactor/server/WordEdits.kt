package com.altatix.refactor.server

import com.altatix.refactor.plan.LineIndex
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.syntax.WordMatches

/**
 * Joins word-like edits that lie on one line with only word characters between them, and widens
 * each word-like edit to the whole identifier it lands in.
 */
internal object WordEdits {

    /**
     * [edits] over [text], with adjacent word-like edits on the same line merged into one and each
     * word-like edit grown to cover its whole identifier, without reaching into a neighbouring edit.
     */
    fun join(
        text: String,
        lines: LineIndex,
        edits: List<Pair<TextRange, String>>
    ): List<Pair<TextRange, String>> {
        // An empty list is returned as given.
        if (edits.isEmpty()) return edits
        // (start, end, replacement)
        val merged = ArrayList<Triple<Int, Int, String>>(edits.size)
        // A merge only joins an edit with the one just before it, so only consecutive edits in
        // ascending order can combine.
        for ((range, replacement) in edits) {
            val last = merged.lastOrNull()
            // An empty span or replacement counts as word-like, so insertions and deletions can
            // merge too.
            if (
                last != null &&
                wordish(replacement) &&
                wordish(text, range.start, range.end) &&
                wordish(last.third) &&
                wordish(text, last.first, last.second) &&
                last.second <= range.start &&
                wordish(text, last.second, range.start) &&
                lines.range(last.second, range.start).let { it.startLine == it.endLine }
            ) {
                merged[merged.lastIndex] = Triple(
                    last.first,
                    range.end,
                    last.third + text.substring(last.second, range.start) + replacement
                )
            } else {
                merged.add(Triple(range.start, range.end, replacement))
            }
        }
        // widen each word-like edit up to, but not into, its neighbours
        return merged.mapIndexed { i, (start, end, replacement) ->
            if (!wordish(replacement) || !wordish(text, start, end)) {
                // Edits that are not word-like keep their range and text.
                return@mapIndexed lines.range(start, end) to replacement
            }
            // The neighbours' bounds keep a widened range from overlapping the edits beside it.
            val floor = if (i > 0) merged[i - 1].second else 0
            val ceiling = if (i < merged.lastIndex) merged[i + 1].first else text.length
            var from = start
            var until = end
            while (from > floor && WordMatches.part(text[from - 1])) from--
            while (until < ceiling && WordMatches.part(text[until])) until++
            val whole = lines.range(from, until)
            // Widening keeps the surrounding characters. For "fooBar" with 3..6→"Baz", this gives
            // 0..6→"fooBaz".
            whole to (text.substring(from, start) + replacement + text.substring(end, until))
        }
    }

    private fun wordish(s: String): Boolean = s.all { WordMatches.part(it) }

    private fun wordish(text: String, from: Int, to: Int): Boolean =
        (from until to).all { WordMatches.part(text[it]) }
}
