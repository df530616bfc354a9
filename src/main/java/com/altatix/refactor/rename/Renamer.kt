package com.altatix.refactor.rename

import com.altatix.refactor.plan.Contribution

/** One rename contributor. */
interface Renamer {
    /** Whether this contributor should run for this job. */
    fun applies(job: RenameJob): Boolean

    /** This renamer's contribution to the job, or null when there is nothing to add. */
    suspend fun contribute(job: RenameJob): Contribution?
}
