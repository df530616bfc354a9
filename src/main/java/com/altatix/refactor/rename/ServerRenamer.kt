package com.altatix.refactor.rename

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.RefactorException
import com.altatix.refactor.language.LanguageRulesRegistry
import com.altatix.refactor.plan.BaseTexts
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.LineIndex
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.server.OpenFile
import com.altatix.refactor.server.ProjectServers
import com.altatix.refactor.server.ServerEditReader
import com.altatix.refactor.target.SymbolDescriber
import com.altatix.refactor.target.SymbolDescription
import com.altatix.refactor.target.SymbolKind
import com.altatix.refactor.target.SymbolTarget

import java.nio.file.Path

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.eclipse.lsp4j.Position

/**
 * Renames a symbol through the language server that handles its file.
 *
 * The file is opened with the caller's text, and the editor's other unsaved buffers are shared
 * with the server before it is asked anything.
 */
class ServerRenamer(
    private val servers: ProjectServers,
    private val rules: LanguageRulesRegistry = LanguageRulesRegistry.DEFAULT,
) : Renamer {
    /**
     * Only files some server adapter handles can be renamed here.
     */
    override fun applies(job: RenameJob): Boolean = servers.adapterFor(job.target.path) != null

    /**
     * What may be renamed at the caret, before there is a new name: the name, its range, its uses
     * in this file and a description of the symbol.
     *
     * @param read reads the text of another file, or `null` when it cannot be read.
     */
    suspend fun prepare(
        root: Path,
        target: SymbolTarget,
        read: suspend (String) -> String?,
    ): PreparedName {
        // The server sees the caller's text, not the file on disk.
        val open = servers.open(root, target.path, target.text)
        servers.share(open, target.buffers)
        val lines = LineIndex(target.text)
        val at = Position(target.line, target.column)

        try {
            // The three questions are asked at once.
            return coroutineScope {
                val uses = async { uses(open, at) }
                val definition = async { prepareDefinition(open, at) }

                // Unlike the two lookups above, a failure here is not swallowed. It leaves the
                // scope, which cancels the pending lookups, and is converted below.
                val prepared = servers.retryingOnce { prepareRenameCall(open, at) }
                    ?: throw RefactorException(
                        status = 422,
                        message = "Nothing here can be renamed.",
                        hint = "put the caret on a name the project declares.",
                    )

                // Without a range from the server, the word under the caret is taken by rule.
                val range = prepared.range?.let {
                    lines.range(it.start.line, it.start.character, it.end.line, it.end.character)
                } ?: wordAt(target, lines)
                    ?: throw RefactorException(
                        status = 422,
                        message = "Nothing here can be renamed.",
                        hint = "put the caret on a name.",
                    )

                // The written text is the name when the language's rules read it as one whole name;
                // otherwise the server's placeholder is used, if it gave a non-empty one.
                val written = target.text.substring(range.start, range.end)
                // The rules read a name from the start of the selected text. Only when that name
                // spans the whole text is the text used as-is.
                val ruledName = rules.of(target.path)?.nameAt(written, 0)?.second
                val name = if (ruledName == written) {
                    written
                } else {
                    // An empty placeholder counts as none. The selected text is then used even
                    // though the rules did not read it as one name.
                    prepared.placeholder?.takeIf { it.isNotEmpty() } ?: written
                }

                // A failed or empty reference lookup leaves only the renamed place itself as a
                // use.
                val elsewhere = uses.await()?.targets.orEmpty()
                    // Only the uses in this file can be placed in its text.
                    .filter { it.uri == open.uri }
                    .map { lines.range(it.selectionRange.start.line, it.selectionRange.start.character, it.selectionRange.end.line, it.selectionRange.end.character) }

                val description = describe(
                    root = root, target = target, offset = range.start,
                    name = name, definition = definition.await(), read = read,
                )

                // The renamed place itself counts as a use, once.
                val usages = (elsewhere + range)
                    .distinctBy { it.start }
                    .sortedWith(startOrder)

                // Uses are unique by start offset and in text order. For example, server uses
                // starting at 40 and 12, plus the caret range at 12, give two uses, at 12 then 40.
                PreparedName(
                    name = name, range = range, occurrences = usages,
                    server = open.adapter.title,
                    description = description,
                    dynamic = rules.of(target.path)?.dynamic ?: false,
                )
            }
        } catch (failure: LanguageServerFailure) {
            // Only failures from prepareRename reach here; the lookups are answered with null
            // instead.
            throw servers.failure(failure, open.adapter, open.server, "check the name")
        }
    }

    override suspend fun contribute(job: RenameJob): Contribution? {
        val target = job.target
        return renameAt(
            root = job.root, path = target.path, text = target.text,
            line = target.line, column = target.column,
            newName = job.newName, bases = job.bases, buffers = target.buffers,
            declaration = true,
        )
    }

    /**
     * The contribution of a rename at a position.
     *
     * - [declaration]: also pass the name at the caret, by the language's rules, to the reader.
     * - [buffers]: the editor's unsaved files, shared with the server before it is asked.
     */
    suspend fun renameAt(
        root: Path,
        path: String,
        text: String,
        line: Int,
        column: Int,
        newName: String,
        bases: BaseTexts,
        buffers: Map<String, String> = emptyMap(),
        declaration: Boolean = false,
    ): Contribution {
        val open = servers.open(root, path, text)
        // The buffers are shared before planning, so the server plans against unsaved edits in
        // other files.
        servers.share(open, buffers)

        val plan = try {
            servers.retryingOnce { open.renameAtPlan(line, column, newName) }
        } catch (failure: LanguageServerFailure) {
            throw servers.failure(failure, open.adapter, open.server, "rename")
        }
        // An empty plan is reported as an error rather than returned as an empty contribution.
        if (plan.isEmpty()) {
            throw RefactorException(
                status = 422,
                message = "The ${open.adapter.title} language server found nothing to rename here.",
            )
        }

        // Offsets for the declared name are measured with the base text's line index for this
        // path.
        val lines = bases.of(path).lines
        val declared = if (declaration) {
            // This is null when the language has no rules or no name is found at the caret. The
            // reader then gets no declared place.
            rules.of(path)?.nameAt(text, lines.offset(line, column))
                ?.let { (start, name) -> path to lines.range(start, start + name.length) }
        } else {
            null
        }

        val reader = ServerEditReader(
            servers, root,
            Origin.Server(open.adapter.id, open.adapter.title),
            bases,
        )
        return reader.read(plan, declared)
    }

    /** The symbol the caret is on, described from its definition where the server finds one. */
    suspend fun describe(job: RenameJob): SymbolDescription {
        val open = open(job)
        val target = job.target
        // A lookup that fails is treated as no definition found.
        val definition = quietly { describeDefinition(open, target) }

        val lines = LineIndex(target.text)
        val offset = lines.offset(target.line, target.column)
        // The description starts at the name the language's rules find at the caret.
        val nameAt = rules.of(target.path)?.nameAt(target.text, offset)?.first ?: offset
        return describe(
            root = job.root, target = target, offset = nameAt, name = job.oldName,
            definition = definition,
            read = { describeBase(job, it) },
        )
    }

    /** The file [job]'s symbol is declared in. */
    suspend fun declarationOf(job: RenameJob): String? {
        val open = open(job)
        val found = quietly { declarationOfFound(open, job) } ?: return null
        // The first target whose URI maps to a project path wins. Targets outside the project are
        // skipped.
        for (target in found.targets) return servers.pathOf(job.root, target.uri) ?: continue
        return null
    }

    /** Every place [job]'s symbol is used. */
    suspend fun uses(job: RenameJob): List<FoundPlace> {
        val open = open(job)
        return places(job, quietly { open.usesFound(job) })
    }

    /** Every place that implements [job]'s symbol. */
    suspend fun implementations(job: RenameJob): List<FoundPlace> {
        val open = open(job)
        return places(job, quietly { implementationsFound(open, job) })
    }

    private suspend fun open(job: RenameJob): OpenFile =
        servers.open(job.root, job.target.path, job.target.text).also { servers.share(it, job.target.buffers) }

    private suspend fun places(job: RenameJob, found: NavigationResult?): List<FoundPlace> {
        val out = mutableListOf<FoundPlace>()
        for (target in found?.targets.orEmpty()) {
            // Places whose URI does not map to a project path are dropped.
            val path = servers.pathOf(job.root, target.uri) ?: continue
            val r = target.selectionRange
            // Ranges are measured against each file's base text, not the editor buffers.
            out += FoundPlace(path, job.bases.of(path).lines.range(r.start.line, r.start.character, r.end.line, r.end.character))
        }
        // The same place reported twice is kept once, at its first position.
        return out.distinct()
    }

    private suspend fun describe(
        root: Path,
        target: SymbolTarget,
        offset: Int,
        name: String,
        definition: NavigationResult?,
        read: suspend (String) -> String?,
    ): SymbolDescription {
        // Only the first definition target is used.
        val there = definition?.targets?.firstOrNull()
        val path = there?.let { servers.pathOf(root, it.uri) }
        if (there == null || path == null) {
            // With no definition, or one outside the project, the symbol is described at the caret
            // in its own file.
            return SymbolDescriber.describe(target.path, target.text, offset, name)
        }

        val text = if (path == target.path) {
            // The caller's text is used rather than read, so unsaved edits in this file count.
            target.text
        } else {
            // An unreadable definition file still yields a description, of the generic kind, under
            // the given name.
            read(path) ?: return SymbolDescription(SymbolKind.SYMBOL, name)
        }
        val lines = LineIndex(text)
        return SymbolDescriber.describe(
            path, text,
            lines.offset(there.selectionRange.start.line, there.selectionRange.start.character),
            name,
        )
    }

    // A server failure during a lookup is reported and answered with null instead of thrown.
    internal suspend fun <T> quietly(block: suspend () -> T): T? =
        try {
            // The block is retried once. Only a failure that survives the retry is logged and
            // turned into null.
            servers.retryingOnce { block() }
        } catch (failure: LanguageServerFailure) {
            System.err.println("Refactor: a language server could not answer a question a rename asked: $failure")
            null
        }

    /** The name under the caret by the language's rules, or `null` when there are none or no name. */
    private fun wordAt(target: SymbolTarget, lines: LineIndex): TextRange? {
        val rules = rules.of(target.path) ?: return null
        val (at, name) = rules.nameAt(target.text, lines.offset(target.line, target.column)) ?: return null
        return lines.range(at, at + name.length)
    }

}
