package com.altatix.refactor.plan

/** The kind of refactor a plan performs. */
enum class RefactorKind(val id: String) {
    /**
     * Each id is the constant's name in lower case, e.g. RENAME → "rename".
     */
    RENAME("rename"),
    MOVE("move"),
    REPLACE("replace"),
}
