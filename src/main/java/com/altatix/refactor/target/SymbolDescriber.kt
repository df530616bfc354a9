package com.altatix.refactor.target

import com.altatix.refactor.syntax.Declarations
import com.altatix.refactor.syntax.SourceTree
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode

/**
 * Classifies the declaration a position sits in and names it with its
 * lexical nesting, reading kinds and containers straight off the parse
 * tree so it works the same for every supported language. Purely
 * structural.
 */
object SymbolDescriber {

    /**
     * Resolves what [name], under the cursor at [offset], refers to:
     * its kind and its nesting-qualified name. Falls back to a generic
     * symbol when the position doesn't sit on a recognizable
     * declaration.
     */
    fun describe(path: String, text: String, offset: Int, name: String): SymbolDescription {
        val unknown = SymbolDescription(SymbolKind.SYMBOL, name)
        val file = SourceTree.parse(path, text) ?: return unknown
        val node = file.leafAt(offset) ?: return unknown
        val language = file.language

        // A name in a parameter list is a parameter, not a property.
        if (node.parent?.kind in PARAMETERS) return SymbolDescription(SymbolKind.PARAMETER, name)

        // A member-access name (`navigate.back`) is a property of the
        // object's declaration, not of the file.
        val property = node.parent
        if (property != null && property.kind in MEMBER_ACCESS &&
            property.children.lastOrNull() === node && property.children.size > 1
        ) {
            // The qualifier is the nearest type enclosing the access expression. With none, the
            // bare name is used.
            val owner = property.ancestors().firstOrNull { it.kind in language.types }
            val qualifier = owner?.let { nameOf(it) }?.let { file.text(it) }
            return SymbolDescription(SymbolKind.PROPERTY, listOfNotNull(qualifier, name).joinToString("."))
        }

        // Otherwise resolve the enclosing declaration the name names.
        var current: SyntaxNode? = node
        var hops = 0
        // This climbs at most six levels from the leaf. A name buried deeper in its declaration
        // falls back to SYMBOL.
        while (current != null && hops < 6) {
            val kind = when {
                // The identity checks require the leaf to be the declaration's own name node, not
                // an identifier inside it that happens to have the same text.
                current.kind in language.types && nameOf(current) === node -> typeKind(file, current, node)
                current.kind in language.functions && nameOf(current) === node ->
                    if (inType(current, language)) SymbolKind.METHOD else SymbolKind.FUNCTION
                current.kind in Declarations.VALUE_KINDS &&
                    Declarations.names(current).any { it === node } -> valueKind(current, language)
                else -> null
            }
            if (kind != null) return SymbolDescription(kind, qualified(file, current, name, kind))
            current = current.parent
            hops++
        }
        return unknown
    }

    /** The name node a declaration introduces, across grammars. */
    private fun nameOf(declaration: SyntaxNode): SyntaxNode? =
        declaration.field("name")
            ?: declaration.children.firstOrNull { it.kind.endsWith("identifier") }

    /**
     * What a type declaration is, from the keywords before its name
     * (Kotlin's `fun interface`) and its kind, with the declaration's
     * kind as the backstop.
     */
    private fun typeKind(file: SourceTree, declaration: SyntaxNode, nameNode: SyntaxNode): SymbolKind {
        // This is the source between the declaration start and its name. For `fun interface Foo`
        // the words are {fun, interface}, giving INTERFACE. Keywords are checked before the node
        // kind, so they win.
        val before = file.text.substring(file.start(declaration), file.start(nameNode))
        val words = Regex("[a-z]+").findAll(before).map { it.value }.toSet()
        val kind = declaration.kind
        return when {
            "interface" in words || "protocol" in words -> SymbolKind.INTERFACE
            "enum" in words -> SymbolKind.ENUM
            "object" in words -> SymbolKind.OBJECT
            "struct" in words || kind.contains("struct") -> SymbolKind.STRUCT
            "trait" in words || kind.contains("trait") -> SymbolKind.TRAIT
            kind.contains("interface") -> SymbolKind.INTERFACE
            kind.contains("enum") -> SymbolKind.ENUM
            kind.contains("object") -> SymbolKind.OBJECT
            kind == "type_spec" || kind.contains("alias") -> SymbolKind.TYPE
            else -> SymbolKind.CLASS
        }
    }

    /** What a value introduction is: parameter, property, field, or variable. */
    private fun valueKind(declaration: SyntaxNode, language: Language): SymbolKind {
        // A class_parameter declares a member, so it is classified by its container instead.
        if (declaration.kind.contains("parameter") && declaration.kind != "class_parameter")
            return SymbolKind.PARAMETER
        val container = declaration.ancestors().firstOrNull {
            it.kind in language.types || it.kind in language.functions
        } ?: return if (declaration.kind == "class_parameter") SymbolKind.PROPERTY
        else SymbolKind.VARIABLE
        // Anything whose nearest container is a function is a local.
        if (container.kind in language.functions) return SymbolKind.VARIABLE
        return if (declaration.kind in FIELDS || declaration.parent?.kind in FIELDS) SymbolKind.FIELD
        else SymbolKind.PROPERTY
    }

    /**
     * This is true only when the nearest enclosing type or function is a type. A function nested
     * in a method is therefore FUNCTION.
     */
    private fun inType(node: SyntaxNode, language: Language): Boolean =
        node.ancestors().firstOrNull { it.kind in language.types || it.kind in language.functions }
            ?.let { it.kind in language.types } == true

    /**
     * The name as written in the source (`Router.back`): owner
     * declarations outward, a type prefixed by the package when the
     * grammar has one. Locals are named bare.
     */
    private fun qualified(file: SourceTree, node: SyntaxNode, name: String, kind: SymbolKind): String {
        if (kind == SymbolKind.VARIABLE || kind == SymbolKind.PARAMETER) return name
        val owners = node.ancestors()
            .filter { it.kind in file.language.types }
            .mapNotNull { d -> nameOf(d)?.let { file.text(it) } }
            .toList().asReversed()
        // Only type kinds get the package prefix.
        val prefix = if (kind.type) listOfNotNull(packageOf(file)) else emptyList()
        return (prefix + owners + name).joinToString(".")
    }

    /** The enclosing package/module, across the grammars that share a shape. */
    private fun packageOf(file: SourceTree): String? {
        // Only top-level children of the root are searched.
        val declaration = file.root.children.firstOrNull {
            it.kind == "package_declaration" || it.kind == "package_header" || it.kind == "package_clause"
        } ?: return null
        val qualified = declaration.children
            .firstOrNull { it.kind != "package" && !it.isComment() } ?: return null
        // Whitespace is removed so a name split across lines joins up. "a.b;" becomes "a.b".
        return file.text(qualified).replace(Regex("\\s+"), "").removeSuffix(";").ifEmpty { null }
    }

    private val PARAMETERS =
        setOf("parameters", "formal_parameters", "parameter_list", "lambda_parameters")
    private val MEMBER_ACCESS =
        setOf("attribute", "member_expression")
    private val FIELDS =
        setOf("field_declaration", "public_field_definition", "field_definition")
}
