package com.altatix.refactor.rename

/** Where a rename's effect reaches, identified by [id]. */
enum class RenameScope(val id: String) {
    PROJECT("project"),
    PRODUCTION("production"),
    TESTS("tests"),
    /**
     * Matched only by the id "open"; of returns PROJECT for any other spelling, including null.
     */
    OPEN_FILES("open"),
    FILE("file"),
    ;

    companion object {
        /** The scope with the given id, or [PROJECT] when none matches. */
        fun of(id: String?): RenameScope = entries.firstOrNull { it.id == id } ?: PROJECT
    }
}
