/*
 * Builds the edited text in one forward pass, copying each untouched gap and then that change's
 * new text, in order of start offset.
 */
package com.altatix.refactor.plan

/** Rebuilds a file from its start, replacing each changed range with its new text. */
object TextSplice {
    fun apply(
        text: String,
        changes: List<Change>,
    ): String {
        if (changes.isEmpty()) return text
        // Sorting lets the cursor only move forward.
        val ordered = changes.sortedBy { it.range.start }
        val out = StringBuilder(text.length + ordered.sumOf { it.new.length - it.range.length }.coerceAtLeast(0))
        var at = 0
        for (change in ordered) {
            // A start before the previous change's end means two ranges overlap; that, or a range
            // past the text's end, throws IllegalArgumentException.
            require(change.range.start >= at && change.range.end <= text.length) {
                "Changes overlap or leave the text at ${change.range.start}"
            }
            out.append(text, at, change.range.start).append(change.new)
            at = change.range.end
        }
        out.append(text, at, text.length)
        return out.toString()
    }
}
