/*
 * A source of related renames: applies gates a job, and the suspending find lists them.
 */
package com.altatix.refactor.rename.related

import com.altatix.refactor.rename.RenameJob

interface RelatedFinder { fun applies(job: RenameJob): Boolean; suspend fun find(job: RenameJob): List<RelatedRename> }
