/*
 * Maps lower-cased file extensions to language rules. DEFAULT covers Python, JavaScript and
 * TypeScript. A path with no dot in its last segment looks up the empty extension and finds
 * nothing. JavaScript and TypeScript share one reserved set and one identifier test, and differ
 * only in dynamic.
 */
package com.altatix.refactor.language

/** The [LanguageRules] of each file extension. */
class LanguageRulesRegistry(private val byExtension: Map<String, LanguageRules>) {

    /** The rules of [path]'s language by its extension, or null when none are known. */
    fun of(path: String): LanguageRules? =
        byExtension[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]

    companion object {
        /**
         * Identifier characters are any Unicode letter or digit and _.
         */
        private val PYTHON = LanguageRules(
            "Python",
            setOf(
                "False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue",
                "def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in",
                "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield",
            ),
            dynamic = true,
        ) { it.isLetterOrDigit() || it == '_' }

        private val JAVASCRIPT_RESERVED = setOf(
            "await", "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
            "else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "implements", "import",
            "in", "instanceof", "interface", "let", "new", "null", "package", "private", "protected", "public",
            "return", "static", "super", "switch", "this", "throw", "true", "try", "typeof", "var", "void", "while",
            "with", "yield",
        )

        /**
         * Unlike in Python, $ is also allowed in JavaScript and TypeScript names.
         */
        private fun javascriptPart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

        private val JAVASCRIPT = LanguageRules("JavaScript", JAVASCRIPT_RESERVED, dynamic = true, ::javascriptPart)

        private val TYPESCRIPT = LanguageRules("TypeScript", JAVASCRIPT_RESERVED, dynamic = false, ::javascriptPart)

        /**
         * "src/App.TSX" maps to TYPESCRIPT once lower-cased, and "lib.mjs" maps to JAVASCRIPT.
         * "Makefile" finds no rules.
         */
        val DEFAULT = LanguageRulesRegistry(
            mapOf("py" to PYTHON, "pyi" to PYTHON, "ts" to TYPESCRIPT, "tsx" to TYPESCRIPT) +
                listOf("js", "jsx", "mjs", "cjs").associateWith { JAVASCRIPT },
        )
    }
}
