package com.altatix.refactor.plan

/**
 * A planning conflict. [path] locates it when known.
 */
data class Conflict(
    val path: String?,
    /** Human-readable reason. */
    val reason: String,
)
