package com.altatix.refactor.rename

/** Options for one rename: the optional components (off by default) and the scope. */
data class RenameOptions(
    val comments: Boolean = false,
    val text: Boolean = false,
    val variables: Boolean = false,
    val inheritors: Boolean = false,
    val tests: Boolean = false,
    val dynamic: Boolean = false,
    val scope: RenameScope = RenameScope.PROJECT,
    val openFiles: Set<String> = emptySet(),
) {
    companion object {
        /**
         * All defaults: every optional component off, project-wide scope, and an empty open-file
         * set.
         */
        val NONE = RenameOptions()
    }
}
