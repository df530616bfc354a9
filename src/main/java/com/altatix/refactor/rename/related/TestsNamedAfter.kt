/*
 * Finds test files whose names match the renamed target and proposes renaming them, but only when
 * the job's tests option is on. For each test file in the project scope, the file name is reduced
 * to its core words and compared with the old name's words. A matching file is parsed, and its
 * type declarations are matched the same way. Each matching type becomes a TEST rename, and only
 * the first one carries the file move. If no types match, one whole-file rename is emitted
 * instead.
 */
package com.altatix.refactor.rename.related

import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.ScopeFiles
import com.altatix.refactor.rename.TestPaths
import com.altatix.refactor.syntax.SourceTree
import com.altatix.sourceparser.SyntaxNode

/** Tests named after the target: a test file rename, plus the renames of
 *  the types inside it that are named after the target.
 */
internal class TestsNamedAfter(
    private val scope: ScopeFiles,
) : RelatedFinder {
    override fun applies(job: RenameJob): Boolean = job.options.tests

    override suspend fun find(job: RenameJob): List<RelatedRename> {
        val targetWords = NameDerivation.words(job.oldName)
        return buildList {
            for (path in scope.project(job)) {
                // The target's own file is skipped even when it lives under a test path.
                if (path == job.target.path || !TestPaths.isTest(path)) continue
                // The base stops at the first dot, so "FooTest.int.kt" gives base "FooTest" and
                // extension ".int.kt".
                val fileBase = path.substringAfterLast('/').substringBefore('.')
                if (core(fileBase) != targetWords) continue
                val derived = NameDerivation.derive(fileBase, job.oldName, job.newName) ?: continue
                val dir = path.substringBeforeLast('/', "")
                val prefix = if (dir.isEmpty()) "" else "$dir/"
                // The extension keeps every dot after the base, so the moved file keeps its
                // compound suffix.
                val ext = path.substringAfterLast('/').substring(fileBase.length)
                val moveTo = prefix + derived + ext
                val innerClasses = testTypes(job, path, targetWords)
                if (innerClasses.isEmpty()) {
                    add(RelatedRename(GroupKind.TEST, path, null,
                        path.substringAfterLast('/'), derived + ext, moveTo))
                } else {
                    // One file move per test file, carried by the first group.
                    for ((i, type) in innerClasses.withIndex()) {
                        // Attaching the move to the first type only keeps the file from being
                        // moved once per type.
                        add(type.copy(moveTo = if (i == 0) moveTo else null))
                    }
                }
            }
        }
    }

    private suspend fun testTypes(
        job: RenameJob,
        path: String,
        targetWords: List<String>,
    ): List<RelatedRename> {
        val base = job.bases.of(path)
        // A file that fails to parse yields no types, so find falls back to the whole-file rename.
        val tree = SourceTree.parse(path, base.text) ?: return emptyList()
        return tree.root.walk().filter { it.kind in tree.language.types }.mapNotNull { type: SyntaxNode ->
            val name = type.field("name")
                ?: type.children.firstOrNull { it.kind.endsWith("identifier") }
                ?: return@mapNotNull null
            val text = tree.text(name)
            if (core(text) != targetWords) return@mapNotNull null
            val to = NameDerivation.derive(text, job.oldName, job.newName) ?: return@mapNotNull null
            val start = tree.start(name)
            RelatedRename(
                GroupKind.TEST, path,
                base.lines.range(start, start + text.length), text, to,
            )
        }.toList()
    }

    /** Word sequence minus leading `test` / trailing `Test`/`Tests`/`Spec`/`It`. */
    private fun core(name: String): List<String> {
        val words = NameDerivation.words(name).toMutableList()
        // The size checks keep at least one word, so a name that is only "test" is still compared
        // rather than reduced to nothing.
        if (words.size > 1 && words.first() == "test") words.removeAt(0)
        // This is a loop, so stacked suffixes such as a trailing "spec" then "test" are both
        // stripped.
        while (words.size > 1 && words.last() in TEST_WORDS) words.removeAt(words.lastIndex)
        return words
    }

    private companion object {
        val TEST_WORDS = setOf("test", "tests", "spec", "it")
    }
}
