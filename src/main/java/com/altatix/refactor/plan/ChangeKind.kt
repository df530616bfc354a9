package com.altatix.refactor.plan

/**
 * A change's syntactic kind.
 */
enum class ChangeKind(val id: String) {
    /** The identifier at the declaration site. */
    DECLARATION("declaration"),
    /** A code reference. */
    CODE("code"),
    /** An import line. */
    IMPORT("import"),
    /** A mention inside a comment. */
    COMMENT("comment"),
    /** An occurrence inside a string literal. */
    STRING("string"),
    /** A plain textual occurrence. */
    TEXT("text"),
    /** A dynamic occurrence. */
    DYNAMIC("dynamic"),
}
