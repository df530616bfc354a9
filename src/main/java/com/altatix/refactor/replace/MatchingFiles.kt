/*
 * Finds which files under a folder contain at least one match of a compiled query pattern. Listed
 * and open files are merged and narrowed by directory prefix and mask. Their bodies are then
 * checked concurrently, and the matching paths come back sorted.
 */
package com.altatix.refactor.replace

import com.altatix.refactor.files.FileScan
import com.altatix.refactor.files.FolderFiles
import com.altatix.refactor.plan.BaseTexts
import java.nio.file.Path
import java.util.regex.Pattern
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class MatchingFiles(private val files: FolderFiles) {
    suspend fun find(
        root: Path,
        query: ReplaceQuery,
        pattern: Pattern,
        bases: BaseTexts,
        open: Collection<String>,
    ): List<String> {
        // The directory is normalised to a prefix, so "/src/app/" becomes "src/app/". An empty
        // directory becomes "", and then every path passes startsWith.
        val scope = query.directory.trim('/').let { if (it.isEmpty()) "" else "$it/" }
        val mask = FileMask(query.mask)

        // distinct drops paths that are both listed and open, so each file is checked once.
        val candidates = (files.list(root) + open)
            .distinct()
            .filter { it.startsWith(scope) && mask.keeps(it) }

        // a literal needle lets most files drop out before a regex ever runs
        val needle = query.text.takeIf { !query.regex && query.matchCase }

        return coroutineScope {
            // At most PARALLEL (16) bodies are searched at once, and the other coroutines suspend
            // until a permit frees.
            val limiter = Semaphore(PARALLEL)
            candidates.map { file ->
                async {
                    limiter.withPermit {
                        val body = bases.peek(file) ?: return@async null
                        // Bodies over FileScan.MAX_CHARS chars or holding a NUL char are skipped and
                        // never reported.
                        if (body.length > FileScan.MAX_CHARS || body.indexOf('\u0000') >= 0) {
                            return@async null
                        }
                        // indexOf is exact, so this prefilter only runs for case-sensitive literal
                        // text. The pattern still decides the final match.
                        if (needle != null && body.indexOf(needle) < 0) return@async null

                        if (pattern.matcher(body).find()) file else null
                    }
                }
            }.awaitAll().filterNotNull().sorted()
        }
    }

    private companion object {
        const val PARALLEL = 16
    }
}
