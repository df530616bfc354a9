package com.altatix.refactor.target

/**
 * What a symbol is, as far as the tree can tell. [id] names the kind;
 * [type] is true for type declarations.
 */
enum class SymbolKind(val id: String, val type: Boolean = false) {
    CLASS("class", type = true),
    INTERFACE("interface", type = true),
    ENUM("enum", type = true),
    OBJECT("object", type = true),
    STRUCT("struct", type = true),
    TRAIT("trait", type = true),
    /**
     * TYPE covers aliases and type_spec nodes, and is prefixed with the package like other types.
     */
    TYPE("type", type = true),
    FUNCTION("function"),
    METHOD("method"),
    PROPERTY("property"),
    FIELD("field"),
    PARAMETER("parameter"),
    VARIABLE("variable"),
    /**
     * SYMBOL is the fallback when no declaration is recognized, and it is not a type.
     */
    SYMBOL("symbol"),
}
