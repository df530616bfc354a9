/*
 * Turns a find-and-replace query into a plan. It compiles the query and asks MatchingFiles which
 * paths to search. It runs the pattern over each path's base text, which is the open buffer or the
 * disk, and records one text change per non-empty match. The changes pass through PlanMerger with
 * the known bases. The plan gets a random id and the current time.
 */
package com.altatix.refactor.replace

import com.altatix.refactor.RefactorException
import com.altatix.refactor.files.FolderFiles
import com.altatix.refactor.plan.BaseTexts
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.PlanMerger
import com.altatix.refactor.plan.RefactorKind
import com.altatix.refactor.plan.RefactorPlan
import java.nio.file.Path
import java.util.UUID

/**
 * Plans a find-and-replace: one change per non-empty match, over the buffers and the disk, all in
 * one group. Nothing is written here.
 */
class ReplacePlanner(
    private val files: FolderFiles,
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun plan(
        root: Path,
        query: ReplaceQuery,
        buffers: Map<String, String>,
        read: suspend (String) -> String?,
    ): RefactorPlan {
        // An empty query is refused with 422 before any file is read.
        if (query.text.isEmpty()) throw RefactorException(422, "Type what to find.")
        val pattern = QueryPattern.compile(query)
        val bases = BaseTexts(buffers, read)
        val changes = LinkedHashMap<String, List<Change>>()
        for (path in MatchingFiles(files).find(root, query, pattern, bases, buffers.keys)) {
            val base = bases.of(path)
            val matcher = pattern.matcher(base.text)
            val found = ArrayList<Change>()
            // appendReplacement copies the text since the last match it was given before the
            // replacement, so only the part after that text is this match's new text.
            var appended = 0
            while (matcher.find()) {
                // An empty match, as "x*" finds between letters, would replace nothing, so it is
                // skipped. appendReplacement isn't called for it, so the append position stays
                // put.
                if (matcher.end() == matcher.start()) continue
                // Without regex the replacement is taken literally, so $ and \ in it need no
                // escaping.
                val new = if (!query.regex) {
                    query.replacement
                } else {
                    val out = StringBuilder()
                    try {
                        matcher.appendReplacement(out, query.replacement)
                    } catch (bad: RuntimeException) {
                        throw RefactorException(422, "The replacement does not fit the expression: ${bad.message}.", "write \\$ for a dollar sign.")
                    }
                    // In "a.back( b.back(" the second match starts at 8 while appended is 7. So
                    // out holds " b.forward(", the substring from 1 is "b.forward(", and appended
                    // becomes 15.
                    out.substring(matcher.start() - appended).also { appended = matcher.end() }
                }
                found += Change(
                    range = base.lines.range(matcher.start(), matcher.end()),
                    old = matcher.group(),
                    new = new,
                    kind = ChangeKind.TEXT,
                    certainty = Certainty.CERTAIN,
                    origin = Origin.Index,
                    group = GROUP.id,
                )
            }
            // Files with no change are left out of the plan.
            if (found.isNotEmpty()) changes[path] = found
        }
        // The group is listed only when some change belongs to it.
        val contribution = Contribution(
            changes = changes,
            sources = listOf(Origin.Index.label),
            groups = if (changes.isEmpty()) emptyList() else listOf(GROUP),
        )
        val merged = PlanMerger.merge(listOf(contribution), bases.known())
        return RefactorPlan(
            id = UUID.randomUUID().toString(),
            title = "Replace ${query.text} with ${query.replacement}",
            kind = RefactorKind.REPLACE,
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

    companion object {
        val GROUP = ChangeGroup("replace", GroupKind.REPLACE, "Matches")
    }
}
