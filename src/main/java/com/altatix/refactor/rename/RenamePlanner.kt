package com.altatix.refactor.rename

import com.altatix.codewriter.FileMove
import com.altatix.refactor.RefactorException
import com.altatix.refactor.language.LanguageRulesRegistry
import com.altatix.refactor.plan.BaseTexts
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.PlanMerger
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.rename.related.RelatedFinder
import com.altatix.refactor.rename.related.RelatedRename
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Builds rename plans: the symbol's own usages, plus one group per related
 * rename.
 *
 * This class is the gatherer. It doesn't guess about any language: the
 * [ServerRenamer] / [Renamer] / [RelatedFinder] it's given know their own.
 *
 * Every worker that applies to the job is run, and all of their
 * contributions are merged into one plan.
 */
class RenamePlanner(
    private val server: ServerRenamer,
    private val others: List<Renamer> = emptyList(),
    private val finders: List<RelatedFinder> = emptyList(),
    private val rules: LanguageRulesRegistry = LanguageRulesRegistry.DEFAULT,
    private val now: () -> Long = System::currentTimeMillis,
) {

    suspend fun plan(
        root: Path,
        target: SymbolTarget,
        oldName: String,
        newName: String,
        options: RenameOptions,
        read: suspend (String) -> String?,
    ): RefactorPlan {
        // Only the trimmed name is checked, compared and used in the title, so surrounding spaces
        // can neither pass the refusal check nor slip past the same-name test.
        val name = newName.trim()

        // Let the language refuse a name it can't hold before any work is done.
        rules.of(target.path)?.refusal(name)?.let { message ->
            throw RefactorException(422, message)
        }
        // This runs after the language check, so a refused name reports the language's message
        // instead.
        if (name == oldName) throw RefactorException(422, "That is already its name.")

        val job = RenameJob(root, target, oldName, name, options, BaseTexts(target.allBuffers, read))
        if (!server.applies(job)) {
            // A path with no dot yields the whole path as the extension shown here.
            throw RefactorException(422, "Nothing can rename in .${target.path.substringAfterLast('.')} files.")
        }

        // The symbol's own usages are needed before related renames can be
        // built from them. Everything else can proceed in parallel.
        val contributions = coroutineScope {
            val main = async { server.contribute(job) ?: Contribution.EMPTY }
            val extra = others.filter { it.applies(job) }
                .map { async { it.contribute(job) } }
            val found = finders.filter { it.applies(job) }
                .map { async { it.find(job) } }
            // Project scope needs no declaring file, so declared stays null and the kept-file set
            // is empty.
            val declared = if (options.scope == RenameScope.PROJECT) null
                           else async { server.declarationOf(job) }

            val usages = main.await()
            // This waits on the main usages, since every related contribution is built from them.
            val relatedContributions = related(job, usages, found.awaitAll().flatten())

            // Outside project scope, every contribution keeps only the files
            // the scope allows; the file declaring the symbol is always kept.
            val always = setOfNotNull(declared?.await())
            (listOf(usages) + extra.awaitAll().filterNotNull() + relatedContributions)
                .map { it.within { file -> ScopeFiles.keeps(file, job, always) } }
        }

        val merged = PlanMerger.merge(
            contributions = contributions,
            bases = job.bases.known(),
        )
        // Every call gets a fresh random id and a timestamp from the injected clock.
        return RefactorPlan(
            id = UUID.randomUUID().toString(),
            title = "Rename $oldName to $name",
            kind = RefactorKind.RENAME,
            folder = root.toString(),
            files = merged.files,
            moves = merged.moves,
            conflicts = merged.conflicts,
            sources = merged.sources,
            createdAt = now(),
            groups = merged.groups,
            moveGroups = merged.moveGroups,
            notes = merged.notes,
        )
    }

    /**
     * Turns the related renames into contributions, [RELATED_AT_ONCE] at a time.
     */
    private suspend fun related(
        job: RenameJob,
        usages: Contribution,
        found: List<RelatedRename>,
    ): List<Contribution> = coroutineScope {
        // Each batch is awaited in full before the next starts, so at most RELATED_AT_ONCE related
        // renames run together, and results keep the order of found.
        found.chunked(RELATED_AT_ONCE).flatMap { batch ->
            batch.map { async { it.contribution(job, usages, label(it.kind)) } }.awaitAll()
        }
    }

    /**
     * What one related rename adds, in a group of its own: the server's rename at its place, which
     * adds nothing when it fails, and the move of its file. A change at a range that [usages]
     * already changes is left to them.
     */
    private suspend fun RelatedRename.contribution(job: RenameJob, usages: Contribution, label: String): Contribution {
        val renamed = at?.let { at ->
            quietly {
                server.renameAt(job.root, path, job.bases.of(path).text, at.startLine, at.startColumn, to, job.bases)
            }
        } ?: Contribution.EMPTY
        val own = renamed.changes.mapValues { (file, changes) ->
            val taken = usages.changes[file].orEmpty()
            changes.filter { change -> taken.none { it.range.overlaps(change.range) } }
        }.filterValues { it.isNotEmpty() }
        val moves = renamed.moves + listOfNotNull(moveTo?.let { FileMove(path, it) })
        val group = ChangeGroup("${kind.id}:$path:${at?.start ?: 0}", kind, "$label $from → $to")
        return renamed.copy(changes = own, moves = moves).inGroup(group)
    }

    private fun label(kind: GroupKind): String = when (kind) {
        GroupKind.VARIABLE -> "Variable"
        GroupKind.INHERITOR -> "Inheritor"
        GroupKind.TEST -> "Test"
        else -> "Name"
    }

    private companion object {
        const val RELATED_AT_ONCE = 4
    }
}
