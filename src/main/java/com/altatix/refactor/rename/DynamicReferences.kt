package com.altatix.refactor.rename

import com.altatix.refactor.files.FileScan
import com.altatix.refactor.language.LanguageRulesRegistry
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.syntax.SourceTree
import com.altatix.refactor.target.SymbolKind
import com.altatix.sourceparser.SyntaxNode

/**
 * References made by name, where nothing in the code links the two uses
 * together.
 *
 * `getattr(obj, "process")`, `config["process"]`, `settings.process`, and an
 * `__all__` entry all name the symbol and none of them resolve to it.
 *
 * This contribution finds them by looking for the name as text, only in
 * files of the same language family as the target and only for member-like
 * symbols. Every change found is marked as possible.
 */
public class DynamicReferences(
    private val scope: ScopeFiles,
    private val server: ServerRenamer,
    private val rules: LanguageRulesRegistry = LanguageRulesRegistry.DEFAULT,
) : Renamer {

    override fun applies(job: RenameJob): Boolean =
        job.options.dynamic && rules.of(job.target.path)?.dynamic == true

    override suspend fun contribute(job: RenameJob): Contribution {
        val description = server.describe(job)
        // Kinds outside MEMBERS end here, before any file is read.
        if (description.kind !in MEMBERS) return Contribution.EMPTY

        val family = familyOf(job.target.path) ?: return Contribution.EMPTY
        // A .py target also scans .pyi files but never .js files.
        val candidates = scope.of(job).filter { familyOf(it) == family }
        val changes = HashMap<String, List<Change>>()
        // Only files that contain the old name as text are parsed.
        for (path in FileScan.containing(candidates, job.oldName, job.bases)) {
            val base = job.bases.of(path)
            // A file that does not parse is skipped and does not fail the whole contribution.
            val tree = SourceTree.parse(path, base.text) ?: continue
            val origin = Origin.Syntax(tree.language.label)
            val found = places(tree, job.oldName).map { (start, end) ->
                Change(
                    range = base.lines.range(start, end),
                    old = job.oldName,
                    new = job.newName,
                    kind = ChangeKind.DYNAMIC,
                    certainty = Certainty.POSSIBLE,
                    origin = origin,
                    group = GROUP.id,
                )
            }
            if (found.isNotEmpty()) changes[path] = found
        }

        // The group is listed only when at least one file has a change.
        return Contribution(
            changes = changes,
            groups = if (changes.isEmpty()) emptyList() else listOf(GROUP),
        )
    }

    public companion object {
        public val GROUP: ChangeGroup =
            ChangeGroup("dynamic", GroupKind.DYNAMIC, "Dynamic references")

        /**
         * Kinds of symbol whose names can be looked up dynamically.
         */
        private val MEMBERS = setOf(
            SymbolKind.METHOD,
            SymbolKind.PROPERTY,
            SymbolKind.FIELD,
            SymbolKind.SYMBOL,
        )

        private val PYTHON = setOf("py", "pyi")

        private val JAVASCRIPT = setOf("js", "jsx", "mjs", "cjs")

        private fun familyOf(path: String): String? {
            // "a/b.PY" gives "py", which maps to python; a path with no dot gives "", which maps
            // to null.
            val ext = path.substringAfterLast('.', "").lowercase()
            return when (ext) {
                in PYTHON -> "python"
                in JAVASCRIPT -> "javascript"
                else -> null
            }
        }

        /**
         * The start and end offsets of the places where [name] is used as
         * data, sorted by start.
         */
        public fun places(tree: SourceTree, name: String): List<Pair<Int, Int>> {
            val out = mutableListOf<Pair<Int, Int>>()
            for (node in tree.root.walk()) {
                when (node.kind) {
                    // getattr(obj, "name") and friends.
                    "call" -> {
                        val callee = node.field("function")?.let(tree::text)
                        if (callee in REFLECTION) {
                            // The name is the second argument, as in getattr(obj, "name");
                            // comments are dropped first so they cannot shift that index.
                            node.field("arguments")?.children
                                ?.filter { !it.isComment() }
                                ?.getOrNull(1)
                                ?.let { placesQuoted(tree, name, out, it) }
                        }
                    }

                    // {"name": ...}.
                    "pair" -> node.field("key")?.let {
                        // A quoted key matches on its content, while a bare key such as {process:
                        // 1} matches on its own text.
                        if (it.kind.contains("string")) placesQuoted(tree, name, out, it)
                        else placesNamed(tree, name, out, it)
                    }

                    // obj.name.
                    "attribute" -> placesNamed(tree, name, out, node.field("attribute"))

                    // f(name=...).
                    "keyword_argument" -> placesNamed(tree, name, out, node.field("name"))

                    // name["..."] and name[..., "..."].
                    "subscript_expression" -> placesQuoted(tree, name, out, node.field("index"))
                    "subscript" -> node.fields("subscript").forEach { placesQuoted(tree, name, out, it) }

                    // __all__ = ["name"].
                    "assignment" -> if (node.field("left")?.let(tree::text) == "__all__") {
                        // Each element of the right side is checked, and elements that are not
                        // strings are ignored by placesQuoted.
                        node.field("right")?.children?.forEach { placesQuoted(tree, name, out, it) }
                    }

                    // obj.name in JavaScript.
                    "member_expression" -> placesNamed(tree, name, out, node.field("property"))
                }
            }
            // The same offsets can be added more than once, so duplicates are removed before
            // sorting by start to give the order the doc promises.
            return out.distinct().sortedBy { it.first }
        }

        private fun placesNamed(
            tree: SourceTree,
            name: String,
            out: MutableList<Pair<Int, Int>>,
            node: SyntaxNode?,
        ) {
            // Only an exact match counts, so "process_all" is not a place for "process".
            if (node != null && tree.text(node) == name) out.add(tree.start(node) to tree.end(node))
        }

        private fun placesQuoted(
            tree: SourceTree,
            name: String,
            out: MutableList<Pair<Int, Int>>,
            node: SyntaxNode?,
        ) {
            if (node == null || !node.kind.contains("string")) return
            // Only plain strings: an interpolated one can be assembled at
            // runtime.
            val content = node.children.firstOrNull { it.kind == "string_content" || it.kind == "string_fragment" }
                ?: return
            // A string whose text is split into several content parts, as around an interpolation,
            // is skipped even when one part equals the name.
            if (node.children.count { it.kind == "string_content" || it.kind == "string_fragment" } != 1) return
            placesNamed(tree, name, out, content)
        }

        private val REFLECTION = setOf("getattr", "hasattr", "setattr", "delattr")
    }
}
