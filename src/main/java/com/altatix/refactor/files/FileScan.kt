package com.altatix.refactor.files

import com.altatix.refactor.plan.BaseTexts
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The word scan. Finds the listed paths whose current text contains `word`.
 * It is a filter, not a cap: a word that appears in nothing returns nothing.
 *
 * Paths with no base text are skipped, as are files over [MAX_CHARS] and
 * files containing a NUL character. The reads run at most [PARALLEL] at a time.
 *
 * `word` is matched as a literal substring.
 */
object FileScan {
    /** Characters a file may carry before the scan skips it. */
    const val MAX_CHARS = 2_000_000

    /** Most readers the scan runs at once. */
    private const val PARALLEL = 16

    /**
     * Results keep the order of paths, and a matching path listed twice appears twice.
     */
    suspend fun containing(paths: Collection<String>, word: String, bases: BaseTexts): List<String> {
        // The gate is made per call, so concurrent scans each get their own PARALLEL readers.
        val gate = Semaphore(PARALLEL)
        return coroutineScope {
            paths.map { path ->
                async {
                    gate.withPermit {
                        val text = bases.peek(path) // null: no text to scan, skip it
                        if (text == null) null
                        else if (text.length <= MAX_CHARS && text.contains(word) && !text.contains('\u0000')) path
                        else null
                    }
                }
            }.awaitAll().filterNotNull()
        }
    }
}
