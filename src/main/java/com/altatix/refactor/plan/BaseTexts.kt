package com.altatix.refactor.plan

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Caches each file's base text — from the open-buffer overlay, else disk.
 */
class BaseTexts(
    private val buffers: Map<String, String>,
    private val read: suspend (String) -> String?,
) {
    private val texts = ConcurrentHashMap<String, Deferred<BaseText>>()

    suspend fun of(path: String): BaseText =
        coroutineScope {
            // One lazy Deferred per path, so concurrent callers share a single load; it starts
            // when first awaited, and a failed load stays cached for that path. It is no child of
            // the first caller, so that caller's cancellation leaves it loading for the others.
            texts.computeIfAbsent(path) { async(Job(), start = CoroutineStart.LAZY) { load(path) } }.await()
        }

    suspend fun all(paths: Collection<String>): Map<String, BaseText> =
        coroutineScope {
            paths
                .distinct()
                .map { p -> async { p to of(p) } }
                .awaitAll()
                .toMap()
        }

    /** The file's buffer text, else its disk text, or null if reading it fails or yields nothing. */
    suspend fun peek(path: String): String? = buffers[path] ?: runCatching { read(path) }.getOrNull()

    /**
     * The base text of every file loaded so far.
     */
    suspend fun known(): Map<String, BaseText> = texts.mapValues { it.value.await() }

    private suspend fun load(path: String): BaseText {
        // The disk text is read even when a buffer overrides it, and is kept separately, null when
        // absent.
        val disk = read(path)
        // A file not on disk and not in a buffer starts from the empty string.
        val from = buffers[path] ?: disk ?: ""
        return BaseText(from, disk)
    }
}
