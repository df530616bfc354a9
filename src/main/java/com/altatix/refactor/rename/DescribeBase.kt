package com.altatix.refactor.rename

/**
 * Reads job.bases through peek with the given path as key.
 */
internal suspend fun describeBase(job: RenameJob, path: String) = job.bases.peek(path)
