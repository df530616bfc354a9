package com.altatix.refactor.plan

/** A half-open range in a file, with the matching line and column of each end. */
data class TextRange(
    val start: Int,
    val end: Int,
    val startLine: Int,
    val startColumn: Int,
    val endLine: Int,
    val endColumn: Int,
) {
    val length: Int get() = end - start

    /**
     * Two empty ranges at the same start count as overlapping, so two insertions at one offset
     * clash. Ranges that only touch do not.
     */
    fun overlaps(other: TextRange): Boolean =
        start < other.end && other.start < end || (start == other.start && (length == 0 || other.length == 0))
}
