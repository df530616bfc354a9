package com.altatix.refactor.target

/**
 * A query target for the symbol-based surface: a position ([line], [column]) in the buffer
 * [text] of the file at [path], together with other open buffers.
 */
data class SymbolTarget(
    val path: String,
    /** Editor-buffer contents for [path]. */
    val text: String,
    val line: Int,
    val column: Int,
    /** Other open editor buffers (path -> text). */
    val buffers: Map<String, String> = emptyMap(),
) {
    /** [buffers] plus the target's own buffer, which replaces any entry for [path]. */
    val allBuffers: Map<String, String>
        get() = buffers + (path to text)
}
