// Stand-in for the editor's parser package (com.altatix.sourceparser), which can't be had here:
// it parses with tree-sitter and copies each tree into plain nodes, so nothing outlives the native tree.
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterTypescript

class SyntaxTree(val root: SyntaxNode)

/** A named node: [startByte] and [endByte] are UTF-8 offsets, [field] the field it holds in its parent. */
class SyntaxNode(
    val kind: String,
    val startByte: Int,
    val endByte: Int,
    val field: String?,
    val parent: SyntaxNode?,
) {
    val children: List<SyntaxNode> = ArrayList()

    fun field(name: String): SyntaxNode? = children.firstOrNull { it.field == name }

    fun fields(name: String): List<SyntaxNode> = children.filter { it.field == name }

    fun isComment(): Boolean = kind.contains("comment")

    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    fun walk(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        for (child in children) yieldAll(child.walk())
    }
}

object SyntaxParser {
    private fun grammar(languageId: String): TSLanguage = when (languageId) {
        "python" -> TreeSitterPython()
        "javascript" -> TreeSitterJavascript()
        "typescript" -> TreeSitterTypescript()
        else -> throw IllegalArgumentException("No grammar for $languageId")
    }

    fun parse(languageId: String, text: String): SyntaxTree {
        val parser = TSParser()
        check(parser.setLanguage(grammar(languageId))) { "The $languageId grammar does not load" }
        val tree = parser.parseString(null, text) ?: throw IllegalStateException("$languageId could not parse the text")
        val cursor = TSTreeCursor(tree.rootNode)
        return SyntaxTree(copy(cursor, null, null))
    }

    /** Copies the cursor's node and the named nodes below it; the cursor ends where it began. */
    private fun copy(cursor: TSTreeCursor, field: String?, parent: SyntaxNode?): SyntaxNode {
        val at = cursor.currentNode()
        val node = SyntaxNode(at.type, at.startByte, at.endByte, field, parent)
        if (cursor.gotoFirstChild()) {
            do {
                if (cursor.currentNode().isNamed) {
                    (node.children as ArrayList) += copy(cursor, cursor.currentFieldName(), node)
                }
            } while (cursor.gotoNextSibling())
            cursor.gotoParent()
        }
        return node
    }
}
