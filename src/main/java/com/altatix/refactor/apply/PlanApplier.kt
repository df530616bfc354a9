package com.altatix.refactor.apply

import com.altatix.codewriter.Author
import com.altatix.codewriter.ChangeSet
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.FileChange
import com.altatix.refactor.RefactorException
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.plan.TextSplice

/**
 * Turns a plan into a `ChangeSet`.
 *
 * Changes whose ids are in `excluded` are dropped and never written, and
 * moves whose source path is in `excludedMoves` are left out.
 *
 * The `ChangeSet` carries one object per path. Several spliced edits to a
 * file collapse into one whole-file replace, with `before` taken from the
 * file's on-disk text as the plan recorded it.
 *
 * A plan that still carries a `conflict` is refused with a 409.
 * When every kept edit to a file cancels out and the file is not moved,
 * that file is omitted rather than written as an unchanged no-op.
 */
class PlanApplier(private val writer: CodeWriter) {
    suspend fun apply(
        plan: RefactorPlan,
        excluded: Set<String> = emptySet(),
        author: Author = Author.USER,
        turnId: String? = null,
        excludedMoves: Set<String> = emptySet(),
    ): ChangeSet {
        // Only the first conflict is reported, and exclusions are not considered, so leaving
        // changes out never clears one.
        plan.conflicts.firstOrNull()?.let { conflict ->
            throw RefactorException(
                status = 409,
                message = conflict.reason,
                hint = "change the name, or the code in the way, and rename again.",
            )
        }

        // An exclusion naming a change id the plan does not have is refused with a 400.
        val known = plan.files.flatMap { it.changes }.map { it.id }
        if ((excluded - known.toSet()).isNotEmpty()) {
            throw RefactorException(
                status = 400,
                message = "The preview left out changes this plan does not have.",
                hint = "open the preview again.",
            )
        }
        val knownMoves = plan.moves.map { it.from }
        // Entries must be source paths of moves in the plan; an empty set always passes.
        if (!knownMoves.containsAll(excludedMoves)) {
            throw RefactorException(
                status = 400,
                message = "The preview left out moves this plan does not have.",
                hint = "open the preview again.",
            )
        }

        val moves = plan.moves.filterNot { it.from in excludedMoves }
        // Old path to new path for the moves that are kept.
        val movedTo = moves.associate { it.from to it.to }
        val changes = plan.files.mapNotNull { file ->
            val kept = file.changes.filterNot { it.id in excluded }
            // A kept move carries the file's change to the new path: with A.kt moved to B.kt, the
            // change is written for B.kt.
            val path = movedTo[file.path] ?: file.path
            // Edits splice onto base.text, but the result is compared with and recorded against
            // base.onDisk.
            val text = if (file.deleted) null else TextSplice.apply(file.base.text, kept)
            when {
                // A deletion is written even when all of its changes were excluded.
                file.deleted -> FileChange(path, before = file.base.onDisk, text = null)
                // A created file is never omitted, even when its text matches onDisk.
                file.created -> FileChange(path, before = file.base.onDisk, text = text)
                text == file.base.onDisk && path == file.path -> null
                else -> FileChange(path, before = file.base.onDisk, text = text)
            }
        }
        // Moves alone are enough; the 422 comes only when no file change and no move is left.
        if (changes.isEmpty() && moves.isEmpty()) {
            throw RefactorException(
                status = 422,
                message = "Every change was left out: there is nothing to apply.",
            )
        }

        return writer.applySet(
            title = plan.title,
            changes = changes,
            moves = moves,
            author = author,
            turnId = turnId,
        )
    }
}
