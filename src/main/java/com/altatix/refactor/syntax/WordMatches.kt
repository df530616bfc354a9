package com.altatix.refactor.syntax

/**
 * Whole-word occurrence search that also honors an optional start and
 * end. Pure and stateless.
 */
object WordMatches {

    /**
     * Every occurrence of [word] that begins at or after [from], ends
     * at or before [to], and stands alone — not flanked by another
     * identifier character — in [text]. Empty when [word] is empty.
     */
    fun find(text: String, word: String, from: Int = 0, to: Int = text.length): List<Int> {
        if (word.isEmpty()) return emptyList()
        return buildList {
            var at = text.indexOf(word, from)
            // Hits only move forward, so the first one that ends past [to] ends the search.
            while (at >= 0 && at + word.length <= to) {
                // The boundary checks look at the whole text, not just from..to, so a word cut by
                // [from] or [to] is still rejected.
                val isolatedBefore = at == 0 || !part(text[at - 1])
                val isolatedAfter = at + word.length == text.length || !part(text[at + word.length])
                if (isolatedBefore && isolatedAfter) add(at)
                // The search resumes after the whole candidate even when it was rejected, so
                // overlapping candidates are never checked.
                at = text.indexOf(word, at + word.length)
            }
        }
    }

    /** Whether [c] is part of an identifier, so blocks a lone [find] hit. */
    fun part(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '$'
}
