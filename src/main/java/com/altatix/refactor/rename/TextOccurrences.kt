package com.altatix.refactor.rename

import com.altatix.refactor.files.FileScan
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.syntax.WordMatches
import com.altatix.sourceparser.Language

/**
 * Occurrences in non-code text — docs, config and other files without a code
 * language — found by name with word boundaries. They are POSSIBLE, never CERTAIN.
 *
 * Code files are left to their own syntax approach, which this never
 * crosses into.
 */
class TextOccurrences(private val scope: ScopeFiles) : Renamer {
    override fun applies(job: RenameJob) = job.options.text

    override suspend fun contribute(job: RenameJob): Contribution {
        val textual = scope.of(job).filter { path ->
            val language = Language.forFile(path) { "" }
            // A file with no known language is treated as text too.
            language == null || !language.code
        }
        // The containment pass may keep files where the name only occurs inside longer words;
        // those end up with no changes and are dropped.
        val occurrences = FileScan.containing(textual, job.oldName, job.bases)
        val changes = occurrences.associateWith { path ->
            val base = job.bases.of(path)
            // Each whole-word hit edits exactly the old name, e.g. `foo` at offset 40 spans 40 to
            // 43.
            WordMatches.find(base.text, job.oldName).map { offset ->
                Change(
                    range = base.lines.range(offset, offset + job.oldName.length),
                    old = job.oldName,
                    new = job.newName,
                    kind = ChangeKind.TEXT,
                    certainty = Certainty.POSSIBLE,
                    origin = Origin.Index,
                    group = GROUP.id,
                )
            }
        }.filterValues { it.isNotEmpty() }
        // The group is listed only when some change points at it.
        return Contribution(
            changes = changes,
            groups = if (changes.isEmpty()) emptyList() else listOf(GROUP),
        )
    }

    companion object {
        val GROUP = ChangeGroup("text", GroupKind.TEXT, "In other files")
    }
}
