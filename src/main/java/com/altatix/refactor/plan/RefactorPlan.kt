package com.altatix.refactor.plan

import com.altatix.codewriter.FileMove

/**
 * A planned change set: every edit, the paths that move with it, whatever could not be
 * rewritten on its own, and the sources the change draws on.
 */
data class RefactorPlan(
    val id: String,
    val title: String,
    val kind: RefactorKind,
    val folder: String,
    val files: List<FileEdit>,
    val moves: List<FileMove>,
    val conflicts: List<Conflict>,
    val sources: List<String>,
    val createdAt: Long,
    val groups: List<ChangeGroup> = emptyList(),
    val moveGroups: Map<String, String> = emptyMap(),
    val notes: List<String> = emptyList(),
) {
    /** how many individual changes the plan makes */
    val changeCount: Int get() = files.sumOf { it.changes.size }

    /** how many of those are only possible matches */
    val possibleCount: Int get() = files.sumOf { f -> f.changes.count { it.certainty == Certainty.POSSIBLE } }

    /** true when Apply should make the change at once, with no preview first */
    val direct: Boolean
        get() = kind != RefactorKind.REPLACE && conflicts.isEmpty() && possibleCount == 0 &&
            changeCount <= PREVIEW_ABOVE && groups.none { it.kind.related }

    /**
     * A plan of exactly 200 changes is still applied directly, while 201 gets a preview. A
     * replace, any conflict, any possible match or any related group forces a preview at any size.
     */
    companion object {
        /** Above this many changes the plan is previewed instead of applied directly. */
        const val PREVIEW_ABOVE = 200
    }
}
