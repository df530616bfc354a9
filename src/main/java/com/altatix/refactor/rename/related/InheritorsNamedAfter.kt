/*
 * Proposes renaming implementations whose names contain the renamed name. Each implementation's
 * name is cut from its file text by range, rewritten with NameDerivation, and kept as an INHERITOR
 * rename.
 */
package com.altatix.refactor.rename.related

import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.ServerRenamer
import com.altatix.refactor.syntax.WordMatches

/** Rename, too, the classes that hang off what you renamed. */
class InheritorsNamedAfter(private val server: ServerRenamer) : RelatedFinder {
    override fun applies(job: RenameJob) = job.options.inheritors

    override suspend fun find(job: RenameJob): List<RelatedRename> {
        val related = ArrayList<RelatedRename>()
        for (place in server.implementations(job)) {
            val name = job.bases.of(place.path).text.substring(place.range.start, place.range.end)
            // Skips empty ranges, text containing any character WordMatches.part rejects, and
            // names equal to the old name.
            if (name.isEmpty() || !name.all(WordMatches::part) || name == job.oldName) continue
            val derived = NameDerivation.derive(name, job.oldName, job.newName) ?: continue
            related += RelatedRename(GroupKind.INHERITOR, place.path, place.range, name, derived)
        }
        // Keeps only the first rename for each path and start offset.
        return related.distinctBy { it.path to it.at?.start }
    }
}
