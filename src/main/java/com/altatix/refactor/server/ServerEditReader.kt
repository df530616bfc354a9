/*
 * Converts a language server's workspace edit into a contribution. Each document uri becomes a
 * folder path, and its line and character positions become offsets into that file's base text.
 * Each joined edit is classed as declaration, import or code. Any uri outside the folder becomes a
 * conflict instead of an entry, whether it comes from edits, renames, creations or deletions.
 */
package com.altatix.refactor.server

import com.altatix.codewriter.FileMove
import com.altatix.languageserver.WorkspacePlan
import com.altatix.refactor.plan.BaseTexts
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Conflict
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange
import java.nio.file.Path

/**
 * Reads a server's rename plan as a contribution: each document's edits as changes of that file's
 * base text, and its file operations as moves, creations and deletions.
 */
internal class ServerEditReader(
    private val servers: ProjectServers,
    private val root: Path,
    private val origin: Origin,
    private val bases: BaseTexts,
) {
    /** [declared] is the file and range of the name at the caret, whose change is the declaration. */
    suspend fun read(plan: WorkspacePlan, declared: Pair<String, TextRange>?): Contribution {
        val conflicts = ArrayList<Conflict>()
        val changes = HashMap<String, List<Change>>()
        for ((uri, edits) in plan.edits) {
            val path = inside(uri, conflicts) ?: continue
            val base = bases.of(path)
            // Sorted by start offset so WordEdits.join receives them in text order.
            val ranges = edits
                .map { base.lines.range(it.range.start.line, it.range.start.character, it.range.end.line, it.range.end.character) to it.newText }
                .sortedBy { it.first.start }
            changes[path] = WordEdits.join(base.text, base.lines, ranges).map { (range, new) ->
                val kind = when {
                    // A change counts as the declaration when it overlaps the caret's name in the
                    // same file. The import test runs only when this one fails.
                    declared != null && declared.first == path && declared.second.overlaps(range) -> ChangeKind.DECLARATION
                    // The line where the change starts decides: a change on "from router import
                    // search" is IMPORT.
                    IMPORT.containsMatchIn(base.lines.line(range.startLine)) -> ChangeKind.IMPORT
                    else -> ChangeKind.CODE
                }
                // The old text is cut from the base text at the joined range.
                Change(range, base.text.substring(range.start, range.end), new, kind, Certainty.CERTAIN, origin)
            }
        }
        val moves = plan.renames.mapNotNull { (from, to) ->
            val source = inside(from, conflicts) ?: return@mapNotNull null
            inside(to, conflicts)?.let { FileMove(source, it) }
        }
        return Contribution(
            changes = changes,
            moves = moves,
            created = plan.creates.mapNotNullTo(HashSet()) { inside(it, conflicts) },
            deleted = plan.deletes.mapNotNullTo(HashSet()) { inside(it, conflicts) },
            conflicts = conflicts,
            sources = listOf(origin.label),
        )
    }

    /** The folder's path for [uri]; a uri outside the folder is recorded as a conflict. */
    private fun inside(uri: String, conflicts: MutableList<Conflict>): String? =
        servers.pathOf(root, uri) ?: null.also {
            // Yields null after recording, so each caller drops the uri.
            conflicts += Conflict(null, "The ${origin.label} would change $uri, which is outside the open folder.")
        }

    private companion object {
        /**
         * Matches a line that starts, after indentation, with the word import or from. "fromage =
         * 1" fails because \b needs a word boundary after "from".
         */
        val IMPORT = Regex("""^\s*(import|from)\b""")
    }
}
