/*
 * Finds occurrences of the old name inside comments and string literals of code files in the job's
 * scope and turns each into a POSSIBLE rename change. contribute narrows the scope to code files
 * and asks FileScan for those containing the name. It parses each against its base text and
 * searches only the spans of the outermost comment or string nodes. Changes are keyed by file and
 * all point at the one shared GROUP.
 */
package com.altatix.refactor.rename

import com.altatix.refactor.files.FileScan
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.syntax.SourceTree
import com.altatix.refactor.syntax.WordMatches
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode

/**
 * Matches of a symbol in comments and string literals, enabled by the job's `comments` option. Each
 * match is POSSIBLE — it is there to be reviewed, not assumed.
 */
class CommentsAndStrings(private val scope: ScopeFiles) : Renamer {
    override fun applies(job: RenameJob): Boolean = job.options.comments

    override suspend fun contribute(job: RenameJob): Contribution {
        // A file whose language lookup yields null, or whose code flag is false, is dropped here.
        val code = scope.of(job).filter { Language.forFile(it) { "" }?.code == true }
        val candidates = FileScan.containing(code, job.oldName, job.bases)
        val changes = HashMap<String, List<Change>>()
        for (file in candidates) {
            val base = job.bases.of(file)
            // Files that fail to parse are skipped silently rather than failing the whole
            // contribution.
            val tree = SourceTree.parse(file, base.text) ?: continue
            val origin = Origin.Syntax(tree.language.label)
            val found = mutableListOf<Change>()
            for (literal in outermostTextNodes(tree.root)) {
                val kind =
                    if (literal.isComment()) {
                        ChangeKind.COMMENT
                    } else {
                        ChangeKind.STRING
                    }
                // The search is bounded by the literal's start and end offsets in the base text,
                // so names in ordinary code are never reported by this renamer.
                for (offset in WordMatches.find(base.text, job.oldName, tree.start(literal), tree.end(literal))) {
                    found +=
                        Change(
                            range = base.lines.range(offset, offset + job.oldName.length),
                            old = job.oldName,
                            new = job.newName,
                            kind = kind,
                            certainty = Certainty.POSSIBLE,
                            origin = origin,
                            group = GROUP.id,
                        )
                }
            }
            // Files without matches get no entry, so every list in the map is nonempty.
            if (found.isNotEmpty()) changes[file] = found
        }
        // GROUP is returned only when at least one change refers to it.
        return Contribution(changes = changes, groups = if (changes.isEmpty()) emptyList() else listOf(GROUP))
    }

    // Only the OUTERMOST literal nodes, so matches are not double-counted inside nested children.
    private fun outermostTextNodes(root: SyntaxNode): List<SyntaxNode> {
        val out = mutableListOf<SyntaxNode>()
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(root)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            // Any node kind containing "string" counts. Children of such a node are never pushed,
            // so an enclosed node is scanned once, through its parent's range.
            val isTextContainer = node.isComment() || "string" in node.kind
            if (isTextContainer) {
                out += node
            } else {
                node.children.forEach { stack.addLast(it) }
            }
        }
        return out
    }

    companion object {
        /**
         * Its id "comments" is the group value carried by every change made above.
         */
        val GROUP = ChangeGroup("comments", GroupKind.COMMENTS, "In comments and strings")
    }
}
