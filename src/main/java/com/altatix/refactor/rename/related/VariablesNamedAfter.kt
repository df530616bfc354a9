package com.altatix.refactor.rename.related

import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.ServerRenamer
import com.altatix.refactor.syntax.Declarations
import com.altatix.refactor.syntax.SourceTree

/**
 * Finds variables declared around the uses of the renamed symbol whose names are derived from the
 * old name, and proposes renaming them to follow the new name.
 */
public class VariablesNamedAfter(private val server: ServerRenamer) : RelatedFinder {
    override fun applies(job: RenameJob): Boolean = job.options.variables

    override suspend fun find(job: RenameJob): List<RelatedRename> {
        // Keyed by file and declaration offset so each declaration is proposed once.
        val found = LinkedHashMap<Pair<String, Int>, RelatedRename>()
        // Grouping by path lets each file be parsed once, however many uses it holds.
        val usedAt = server.uses(job).groupBy { it.path }
        for ((path, places) in usedAt) {
            val base = job.bases.of(path)
            // A file that fails to parse adds nothing and does not stop the search.
            val tree = SourceTree.parse(path, base.text) ?: continue
            for (place in places) {
                val at = tree.leafAt(place.range.start) ?: continue
                val (_, names) = Declarations.around(at) ?: continue
                for (name in names) {
                    val word = tree.text(name)
                    // Names not derived from the old name give null and are skipped.
                    val next = NameDerivation.derive(word, job.oldName, job.newName) ?: continue
                    val start = tree.start(name)
                    // A declaration near several uses is met more than once. The first proposal is
                    // kept, so later uses never overwrite it.
                    found.putIfAbsent(
                        path to start,
                        RelatedRename(GroupKind.VARIABLE, path, base.lines.range(start, start + word.length), word, next)
                    )
                }
            }
        }
        return found.values.toList()
    }
}
