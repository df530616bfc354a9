package com.altatix.refactor.plan

/**
 * The text of a single file: [text] is the current text, [onDisk] is the saved version
 * (null when there is none).
 */
data class BaseText(
    val text: String,
    val onDisk: String?,
) {
    /**
     * With onDisk null any text differs from it, so even NEW counts as unsaved.
     */
    val unsaved: Boolean get() = text != onDisk

    /** Built lazily from [text] on first access. */
    val lines: LineIndex by lazy { LineIndex(text) }

    companion object {
        /** The base for a file that does not exist: empty text and nothing on disk. */
        val NEW = BaseText("", null)
    }
}
