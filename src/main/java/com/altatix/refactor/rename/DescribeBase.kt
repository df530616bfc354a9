package com.altatix.refactor.rename

/**
 * Reads job.bases through peek with the given string as key.
 */
internal suspend fun describeBase(job: RenameJob, it: String) = job.bases.peek(it)
