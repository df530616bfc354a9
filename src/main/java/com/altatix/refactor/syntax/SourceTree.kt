package com.altatix.refactor.syntax

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * The parsed syntax tree of one file's text.
 *
 * Node ranges are UTF-8 byte offsets; [start], [end] and [leafAt] work in UTF-16 char offsets, so
 * the conversion between them lives here.
 */
class SourceTree(
    val language: Language,
    val text: String,
    private val tree: SyntaxTree,
) {
    /**
     * Offsets are built once per tree and reused for every conversion.
     */
    private val offsets = Utf8Offsets(text)

    val root: SyntaxNode get() = tree.root

    fun start(node: SyntaxNode): Int = offsets.charOf(node.startByte)
    fun end(node: SyntaxNode): Int = offsets.charOf(node.endByte)
    fun text(node: SyntaxNode): String = text.substring(start(node), end(node))

    /** The most specific node under [offset] (char), or `null` when it lies outside the root. */
    fun leafAt(offset: Int): SyntaxNode? {
        // Out-of-range offsets are clamped to the text's ends rather than rejected.
        val byte = offsets.byteOf(offset.coerceIn(0, text.length))
        var node = tree.root
        // A byte equal to the root's end still matches, so the end of the text gives the root or
        // an enclosing node.
        if (byte < node.startByte || byte > node.endByte) return null
        while (true) {
            // Child ranges are half-open, so a byte on a boundary goes to the node starting there.
            node = node.children.firstOrNull { byte >= it.startByte && byte < it.endByte }
                ?: return node
        }
    }

    companion object {
        /**
         * Parses [text] as the file at [path]. `null` when the file's language is unknown or not
         * code, or when parsing fails.
         */
        fun parse(path: String, text: String): SourceTree? {
            val language = Language.forFile(path) { text } ?: return null
            if (!language.code) return null
            // Any exception from the parser yields null instead of propagating.
            val tree = runCatching { SyntaxParser.parse(language.id, text) }.getOrNull() ?: return null
            return SourceTree(language, text, tree)
        }
    }
}
