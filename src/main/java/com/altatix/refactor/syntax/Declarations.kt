package com.altatix.refactor.syntax

import com.altatix.sourceparser.SyntaxNode

/** Finds the value declaration around a syntax node and the names that declaration introduces. */
internal object Declarations {
    /** Node kinds that declare a value (parameters, variables, fields, constants) across the grammars. */
    val VALUE_KINDS = setOf(
        "class_parameter", "parameter",
        "variable_declaration", "property_declaration",
        "formal_parameter", "field_declaration", "local_variable_declaration",
        "variable_declarator", "constant_declaration",
        "required_parameter", "optional_parameter", "public_field_definition",
        "property_signature", "field_definition",
        "parameter_declaration", "var_spec", "const_spec", "short_var_declaration",
        "typed_parameter", "typed_default_parameter", "assignment",
        "let_declaration", "const_item", "static_item",
    )

    /** Containers at which the upward search for a declaration stops. */
    private val STOP_KINDS = setOf(
        "statements", "source_file", "program", "module",
        "field_declaration_list", "function_value_parameters", "formal_parameters",
        "parameters", "parameter_list",
        "class_declaration", "function_declaration", "method_declaration",
    )

    /**
     * These kinds serve both the field search in identifiers and the last fallback in names.
     */
    private val NAME_KINDS = setOf(
        "identifier", "simple_identifier", "property_identifier", "field_identifier",
        "shorthand_property_identifier_pattern",
    )

    /**
     * The climb checks at most six ancestors of the leaf.
     */
    private const val DEPTH = 6

    /**
     * Any kind containing "body" or "block" also stops the climb, beyond the listed kinds.
     */
    private fun stops(node: SyntaxNode): Boolean =
        node.kind.contains("body") || node.kind.contains("block") || node.kind in STOP_KINDS

    /**
     * The nearest value declaration above [leaf], at most [DEPTH] levels up and without passing a
     * stopping container, together with its declared names other than [leaf] that do not enclose it.
     */
    fun around(leaf: SyntaxNode): Pair<SyntaxNode, List<SyntaxNode>>? {
        var node = leaf.parent
        repeat(DEPTH) {
            val current = node ?: return null
            if (stops(current)) return null
            if (current.kind in VALUE_KINDS) {
                val others = names(current).filter {
                    // This drops the leaf itself and any name whose byte range contains the leaf's
                    // range.
                    it !== leaf && (leaf.startByte < it.startByte || leaf.endByte > it.endByte)
                }
                // A declaration with no other names does not end the climb; the search goes on to
                // its parent.
                if (others.isNotEmpty()) return current to others
            }
            node = current.parent
        }
        return null
    }

    /**
     * The name nodes a declaration introduces: those of its declarators; else identifiers under its
     * `name`, `pattern` or `left` fields; else those of a nested variable declaration; else its
     * first identifier child that is not in a field.
     */
    fun names(declaration: SyntaxNode): List<SyntaxNode> {
        // Declarators come first, so a declaration with several declarators yields all their
        // names.
        val perDeclarator =
            declaration.fields("declarator").flatMap { names(it) }
        if (perDeclarator.isNotEmpty()) return perDeclarator

        val byField = listOf("name", "pattern", "left")
            .flatMap { declaration.fields(it) }
            .flatMap { identifiers(it) }
        if (byField.isNotEmpty()) return byField

        // a wrapper around a single variable declaration: take the inner one's names
        declaration.children
            .firstOrNull { it.kind == "variable_declaration" || it.kind == "variable_declarator" }
            ?.let { return names(it) }

        return listOfNotNull(
            declaration.children
                .firstOrNull { it.kind in NAME_KINDS && it.field == null }
        )
    }

    private fun identifiers(node: SyntaxNode, depth: Int = 0): List<SyntaxNode> =
        when {
            // Name nodes are accepted up to two levels below the field node, before the depth
            // check applies.
            node.kind in NAME_KINDS -> listOf(node)
            // Type subtrees are skipped so that names inside types are not taken as declared
            // names.
            depth >= 2 || node.kind.contains("type") -> emptyList()
            else -> node.children.flatMap { identifiers(it, depth + 1) }
        }
}
