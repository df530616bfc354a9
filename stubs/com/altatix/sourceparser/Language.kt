// Stand-in for the editor's parser package (com.altatix.sourceparser), which can't be had here:
// the languages tree-sitter reads here, by file extension.
package com.altatix.sourceparser

/**
 * A language the parser reads: [id] is what [SyntaxParser.parse] takes, [types] and [functions] are
 * the grammar's node kinds that declare a type and a function or method.
 */
class Language(
    val id: String,
    val label: String,
    val code: Boolean,
    val types: Set<String>,
    val functions: Set<String>,
    private val extensions: Set<String>,
) {
    companion object {
        private val JS_FUNCTIONS = setOf(
            "function_declaration", "generator_function_declaration", "function_expression", "method_definition",
        )
        private val TS_TYPES = setOf(
            "class_declaration", "abstract_class_declaration", "class", "interface_declaration",
            "enum_declaration", "type_alias_declaration",
        )
        private val TS_FUNCTIONS = JS_FUNCTIONS + setOf("method_signature", "abstract_method_signature", "function_signature")

        val ALL = listOf(
            Language("python", "Python", true, setOf("class_definition", "type_alias_statement"), setOf("function_definition"), setOf("py", "pyi")),
            Language("javascript", "JavaScript", true, setOf("class_declaration", "class"), JS_FUNCTIONS, setOf("js", "jsx", "mjs", "cjs")),
            Language("typescript", "TypeScript", true, TS_TYPES, TS_FUNCTIONS, setOf("ts")),
            // The TypeScript grammar stands in for TSX: no TSX grammar is served for this binding.
            Language("typescript", "TSX", true, TS_TYPES, TS_FUNCTIONS, setOf("tsx")),
        )

        /** The language of [path] by its extension; null when it is unknown. [content] is not needed to tell. */
        fun forFile(path: String, content: () -> String): Language? {
            val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            return ALL.firstOrNull { ext in it.extensions }
        }
    }
}
