/*
 * Turns rename, replace and text-search requests into refactoring plans, keeps them in a plan
 * store under an id, and later writes a kept plan through the code writer or undoes a written
 * change set. Most entry points first call folder(), which empties the store whenever the open
 * folder has changed, so kept plans always belong to the folder they were worked out for. A rename
 * or replace plan is stored before anything is written, and it is removed once applied. After each
 * write or undo, the servers are told about the change set through servers.written.
 */
package com.altatix.refactor

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameOptionsRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.client.response.ChangeSetResponse
import com.altatix.client.response.PreparedRenameResponse
import com.altatix.client.response.RefactorPlanResponse
import com.altatix.client.response.RenameResponse
import com.altatix.client.response.TextMatchesResponse
import com.altatix.codewriter.ChangeSet
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.languagehost.LanguageHost
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.notification.during
import com.altatix.refactor.apply.PlanApplier
import com.altatix.refactor.files.FolderFiles
import com.altatix.refactor.files.WalkedFolderFiles
import com.altatix.refactor.language.LanguageRulesRegistry
import com.altatix.refactor.plan.LineIndex
import com.altatix.refactor.plan.MemoryPlanStore
import com.altatix.refactor.plan.PlanStore
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.rename.CommentsAndStrings
import com.altatix.refactor.rename.DynamicReferences
import com.altatix.refactor.rename.RenameOptions
import com.altatix.refactor.rename.RenamePlanner
import com.altatix.refactor.rename.RenameScope
import com.altatix.refactor.rename.Renamer
import com.altatix.refactor.rename.ScopeFiles
import com.altatix.refactor.rename.ServerRenamer
import com.altatix.refactor.rename.TextOccurrences
import com.altatix.refactor.rename.related.InheritorsNamedAfter
import com.altatix.refactor.rename.related.RelatedFinder
import com.altatix.refactor.rename.related.TestsNamedAfter
import com.altatix.refactor.rename.related.VariablesNamedAfter
import com.altatix.refactor.replace.ReplacePlanner
import com.altatix.refactor.replace.ReplaceQuery
import com.altatix.refactor.replace.TextFinder
import com.altatix.refactor.server.ProjectServers
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * {@link RefactorManager} on a {@link LanguageHost}, a {@link CodeWriter}, and a rules registry.
 *
 * `rename` plans off the server's rename and the {@link RenamePlanner} beside it, and
 * applies the plan through the writer when it reaches the disk on its own.
 */
class DefaultRefactorManager(
    host: LanguageHost,
    private val writer: CodeWriter,
    private val notifier: Notifier = Notifier.NONE,
    private val store: PlanStore = MemoryPlanStore(),
    private val rules: LanguageRulesRegistry = LanguageRulesRegistry.DEFAULT,
    files: FolderFiles = WalkedFolderFiles(),
) : RefactorManager {
    /**
     * renamer is shared by the planner, DynamicReferences and two related finders, so every one of
     * them asks the language servers through the same ServerRenamer.
     */
    private val servers = ProjectServers(host)
    private val renamer = ServerRenamer(servers, rules)
    private val scope = ScopeFiles(files, servers)
    /**
     * The planner combines the server's rename with three text-based renamers and three finders of
     * related names, all limited to the files that scope yields.
     */
    private val planner = RenamePlanner(
        server = renamer,
        others = listOf<Renamer>(
            CommentsAndStrings(scope),
            TextOccurrences(scope),
            DynamicReferences(scope, renamer, rules),
        ),
        finders = listOf<RelatedFinder>(
            VariablesNamedAfter(renamer),
            InheritorsNamedAfter(renamer),
            TestsNamedAfter(scope),
        ),
        rules = rules,
    )
    private val replacer = ReplacePlanner(files)
    private val finder = TextFinder(files)
    private val applier = PlanApplier(writer)
    private val plansOf = AtomicReference<Path>() // the folder the plans were worked out for

    override suspend fun prepareRename(request: PrepareRenameRequest): PreparedRenameResponse {
        val folder = folder()
        val target = SymbolTarget(request.file, request.text, request.line, request.character)
        // Reads of other files go through readOrNull, so a missing file comes back as null instead
        // of failing the preparation.
        return PlanResponses.prepared(renamer.prepare(folder, target, ::readOrNull))
    }

    override suspend fun rename(request: RenameRequest): RenameResponse {
        val folder = folder()
        val target = SymbolTarget(
            request.file,
            request.text,
            request.line,
            request.character,
            buffers = request.buffers - request.file,
        )
        val lines = LineIndex(request.text)
        // The old name is read from the request text at the caret's offset. If the file has no
        // language rules, or nothing nameable is at that offset, the request fails with 422 before
        // any planning starts.
        val old =
            rules.of(request.file)?.nameAt(request.text, lines.offset(request.line, request.character))?.second
                ?: throw RefactorException(422, "Nothing here can be renamed.", "put the caret on a name.")

        val plan =
            notifier.during(Work("rename", "Rename $old", folder.toString())) {
                planner.plan(folder, target, old, request.newName, options(request.options), ::readOrNull)
            }
        // The plan is stored even when it is applied right away, so it can still be fetched by id
        // until the lines below remove it.
        store.put(plan)
        // Applied at once when asked for and the plan reaches the disk on its own.
        if (!request.apply || !plan.direct) return RenameResponse(PlanResponses.plan(plan))

        val set = applier.apply(plan)
        // The servers are told about the written files before the plan is dropped from the store.
        servers.written(set)
        store.remove(plan.id)
        return RenameResponse(PlanResponses.plan(plan), PlanResponses.set(set, summary(plan, set)))
    }

    override suspend fun replace(request: ReplaceRequest): RefactorPlanResponse {
        val folder = folder()
        val query = ReplaceQuery(
            text = request.query,
            replacement = request.replacement,
            regex = request.regex,
            matchCase = request.matchCase,
            wholeWords = request.wholeWords,
            mask = request.mask,
            directory = request.directory,
        )
        val plan =
            notifier.during(Work("replace", "Find ${request.query}", folder.toString())) {
                replacer.plan(folder, query, request.buffers, ::readOrNull)
            }
        store.put(plan)
        return PlanResponses.plan(plan)
    }

    override suspend fun findText(request: FindTextRequest): TextMatchesResponse {
        // Text search reuses the replace query with an empty replacement; it produces matches only
        // and stores no plan.
        val query = ReplaceQuery(
            text = request.query,
            replacement = "",
            regex = request.regex,
            matchCase = request.matchCase,
            wholeWords = request.wholeWords,
            mask = request.mask,
            directory = request.directory,
        )
        return finder.find(folder(), query, request.buffers, ::readOrNull)
    }

    override fun plan(id: String): RefactorPlanResponse = PlanResponses.plan(kept(id))

    override suspend fun apply(id: String, request: ApplyPlanRequest): ChangeSetResponse {
        // kept runs before folder(), because folder() clears the store when the folder has changed
        // and the plan would then read as expired.
        val plan = kept(id)
        // A plan worked out for another folder is dropped and refused with 409 rather than written
        // into the wrong tree.
        if (plan.folder != folder().toString()) {
            store.remove(id)
            throw RefactorException(409, "Another folder was opened since this was worked out.", "rename again.")
        }
        val set = applier.apply(plan, excluded = request.excluded.toSet(), excludedMoves = request.excludedMoves.toSet())
        servers.written(set)
        store.remove(id)
        // Excluded changes are subtracted from the count: a plan of 12 changes with 2 excluded is
        // reported as 10 places.
        val applied = plan.changeCount - request.excluded.size
        return PlanResponses.set(set, summary(plan, set, applied))
    }

    override suspend fun undo(id: String): ChangeSetResponse {
        // Undo skips folder(), so it does not clear kept plans, and it works from the writer's id
        // without looking at the store.
        val set = writer.undoSet(id)
        servers.written(set)
        return PlanResponses.set(set, "Undid ${set.title}")
    }

    /**
     * A missing options block means only dynamic references are turned on, and a missing dynamic
     * flag also defaults to true.
     */
    private fun options(request: RenameOptionsRequest?): RenameOptions =
        if (request == null) {
            RenameOptions.NONE.copy(dynamic = true)
        } else {
            RenameOptions(
                comments = request.comments,
                text = request.text,
                variables = request.variables,
                inheritors = request.inheritors,
                tests = request.tests,
                dynamic = request.dynamic ?: true,
                scope = RenameScope.of(request.scope),
                openFiles = request.openFiles.toSet(),
            )
        }

    /** Registers the kept plans as a cache that can be reported and cleared. */
    fun register(registry: CacheRegistry) {
        // The report shows the current number of kept plans and the store's policy, and the clear
        // callback empties the whole store.
        registry.register(
            CACHE,
            { CacheReport(CACHE, "memory", entries = store.size, policy = store.policy) },
            { store.clear() },
        )
    }

    /**
     * Unknown or expired ids fail with 404.
     */
    private fun kept(id: String): RefactorPlan =
        store[id] ?: throw RefactorException(
            404,
            "That rename is no longer kept.",
            "rename again: a plan is kept for ten minutes.",
        )

    /** The open folder, dropping the plans if another was opened. */
    private fun folder(): Path {
        val now = servers.folder()
        // getAndSet records the current folder and returns the previous one. The first call sees
        // null, so it clears the store, which is still empty.
        if (plansOf.getAndSet(now) != now) store.clear()
        return now
    }

    /** Reads a file through the writer; a file that is not found reads as null. */
    internal suspend fun readOrNull(path: String): String? {
        try {
            return writer.read(path).text
        } catch (e: CodeWriterException) {
            // Only a 404 counts as absent. Any other writer failure is raised again as a
            // RefactorException with the same status and message.
            if (e.status == 404) return null
            throw RefactorException(e.status, e.message)
        }
    }

    /**
     * A one-line account of what the applied plan changed.
     *
     * [places] defaults to the plan's change count.
     */
    private fun summary(plan: RefactorPlan, set: ChangeSet, places: Int = plan.changeCount): String {
        val files = set.files.size
        // Replace plans are counted in matches, for example places 1 and files 1 give "Replaced 1
        // match in 1 file".
        if (plan.kind == RefactorKind.REPLACE) {
            return "Replaced $places ${if (places == 1) "match" else "matches"}" +
                " in $files ${if (files == 1) "file" else "files"}"
        }
        // Only the first "Rename " in the title becomes "Renamed ", so a title of the form "Rename
        // x" reads "Renamed x in 3 places across 2 files".
        val done = plan.title.replaceFirst("Rename ", "Renamed ")
        // The moves clause is added only when the change set moved files, for example ", moving 2
        // files".
        val moved = if (set.moves.isEmpty()) "" else
                ", moving ${set.moves.size} ${if (set.moves.size == 1) "file" else "files"}"
        return "$done in $places ${if (places == 1) "place" else "places"}" +
            " across $files ${if (files == 1) "file" else "files"}$moved"
    }

    private companion object {
        /**
         * CACHE names the kept plans both in the registry and in their report.
         */
        const val CACHE = "Refactoring plans"
    }
}
