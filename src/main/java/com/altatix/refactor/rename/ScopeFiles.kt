package com.altatix.refactor.rename

import com.altatix.refactor.files.FolderFiles
import com.altatix.refactor.server.ProjectServers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves which files a [RenameJob] may touch under the job's rename scope. The target file fixes
 * the project prefix, so a workspace listing is filtered to it. The matched paths stay as listed.
 */
class ScopeFiles(
    private val files: FolderFiles,
    private val servers: ProjectServers,
) {
    companion object {
        /**
         * Whether [path] is eligible under the job's scope. The target and any path in [always]
         * are always eligible.
         */
        fun keeps(
            path: String,
            job: RenameJob,
            always: Set<String>,
        ): Boolean =
            path == job.target.path ||
                path in always ||
                when (job.options.scope) {
                    RenameScope.PROJECT -> true
                    RenameScope.PRODUCTION -> !TestPaths.isTest(path)
                    RenameScope.TESTS -> TestPaths.isTest(path)
                    RenameScope.OPEN_FILES -> path in job.options.openFiles
                    // Under FILE only the target and the paths in always remain.
                    RenameScope.FILE -> false
                }
    }

    /** In-project candidates for [job]; the target is always included. */
    suspend fun of(job: RenameJob): List<String> {
        val project = project(job)
        return project.filter { keeps(it, job, emptySet()) }
    }

    // Memoized per job.
    private val lock = Mutex()
    private var last: Pair<RenameJob, List<String>>? = null

    /** The whole in-project set under the project root, before any scope rule. */
    suspend fun project(job: RenameJob): List<String> {
        // Holding the lock across the listing lets a concurrent caller with the same job reuse the
        // result.
        lock.withLock {
            // The cache hits only for the same job instance (===); an equal but distinct job lists
            // the workspace again, and each new job replaces the single cached entry.
            last?.takeIf { it.first === job }?.second?.let { return it }
            // The trailing slash keeps prefix "app" from matching "app2/x.kt"; an empty prefix
            // keeps every listed file.
            val prefix = servers.projectPrefix(job.root, job.target.path)
            return files
                .list(job.root)
                .filter { prefix.isEmpty() || it.startsWith("$prefix/") }
                .also { last = job to it }
        }
    }
}
