package com.altatix.refactor.rename

import kotlin.coroutines.cancellation.CancellationException

/**
 * Try an optional step, never take the whole rename down with it. Any failure
 * other than cancellation gives null.
 */
internal suspend fun <T> quietly(block: suspend () -> T?): T? = try {
    block()
} catch (cause: CancellationException) {
    // Cancellation must still propagate, or a cancelled rename would carry on with null.
    throw cause
} catch (e: Exception) {
    null
}
