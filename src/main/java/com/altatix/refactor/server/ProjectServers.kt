package com.altatix.refactor.server

import com.altatix.codewriter.ChangeSet
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.RunningServer
import com.altatix.languagehost.ServerStart
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.refactor.RefactorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import java.net.URI
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * One bridge onto the servers: starting, settling, paths, and turning a server's failure
 * into a plain answer.
 *
 * @param patience how long to wait for a server to be ready.
 */
class ProjectServers(
    private val host: LanguageHost,
    private val patience: Duration = 30.seconds,
) {
    /** The open folder, or the refusal naming what to do about that. */
    fun folder(): Path = host.folder() ?: throw RefactorException(409, "Open a folder first.")

    /** The adapter that reads this path, or null for a file no server understands. */
    fun adapterFor(path: String): LanguageAdapter? = host.adapterFor(path)

    /**
     * The project a path belongs to, as a folder prefix inside the open folder: empty for
     * a one-project repository and for a path no server reads.
     */
    fun projectPrefix(root: Path, path: String): String {
        val adapter = adapterFor(path) ?: return ""
        val project = adapter.projectOf(root, file(root, path))
        // A project equal to the folder, or outside it, gives the empty prefix.
        return if (project.startsWith(root) && project != root) {
            // Joined with "/" whatever the platform separator: root /w with project /w/apps/api
            // gives "apps/api".
            root.relativize(project).joinToString("/")
        } else {
            ""
        }
    }

    /**
     * The project owning [path], with a server for it running. Awaits the server's
     * readiness before handing it the text.
     */
    suspend fun open(root: Path, path: String, text: String): OpenFile {
        val adapter = adapterFor(path) ?: throw RefactorException(
            422,
            "Renaming needs a language server, and none reads ." +
                path.substringAfterLast('.', path) + " files.",
        )
        val file = file(root, path)
        val owner = adapter.projectOf(root, file)
        val server = when (val start = host.start(adapter, owner)) {
            is ServerStart.Unavailable -> throw RefactorException(503, start.reason)
            is ServerStart.Running -> start.server
        }
        server.session.awaitReady(patience, adapter.settle)
        val uri = file.toUri().toString()
        // When the path maps to no language, the adapter's first language is used; an adapter with
        // no languages would throw here.
        val language = adapter.languageOf(path) ?: adapter.languages.values.first()
        val at =
            try {
                server.session.sync(uri, language, text)
            } catch (failure: LanguageServerFailure) {
                throw failure(failure, adapter, server, "read the file")
            }
        return OpenFile(root, adapter, server, uri, at)
    }

    /**
     * Every open buffer reaches its server in its own adapter's language. Buffers the
     * adapter gives no language are skipped.
     */
    suspend fun share(open: OpenFile, buffers: Map<String, String>) {
        for ((path, text) in buffers) {
            // Buffers with no language in this adapter never reach this server.
            val language = open.adapter.languageOf(path) ?: continue
            try {
                open.session.sync(file(open.root, path).toUri().toString(), language, text)
            } catch (failure: LanguageServerFailure) {
                throw failure(failure, open.adapter, open.server, "read the open files")
            }
        }
    }

    /**
     * Tells the host a set's files changed on disk: the written files and both ends of
     * every move. The moved files now live at the move's target, or at its source when
     * the write undid the change.
     */
    suspend fun written(set: ChangeSet) {
        // Both ends of each move count as changed, and distinct drops a file that was both written
        // and moved.
        val moved = set.moves.flatMap { listOf(it.from, it.to) }
        host.filesChanged(
            (set.files + moved).distinct(),
            if (set.undone) set.moves.map { it.from } else set.moves.map { it.to },
            true,
        )
    }

    /**
     * Runs [block], and once more when the server answered with a remote failure whose
     * code a retry can win.
     */
    suspend fun <T> retryingOnce(block: suspend () -> T): T =
        try {
            block()
        } catch (failure: LanguageServerFailure) {
            // Only one retry: a failure from the second call propagates, and non-retryable
            // failures are rethrown untouched.
            if (failure.kind == LanguageServerFailure.Kind.REMOTE &&
                failure.code in RETRYABLE
            ) {
                block()
            } else {
                throw failure
            }
        }

    /** Maps a server failure onto an answer, keeping the detail a developer needs. */
    fun failure(
        e: LanguageServerFailure,
        adapter: LanguageAdapter,
        server: RunningServer,
        doing: String,
    ): RefactorException {
        val name = adapter.title
        // The full failure goes to stderr; the answer carries only the plain message.
        System.err.println("Refactor: the $name language server failed to $doing: $e")
        return when (e.kind) {
            LanguageServerFailure.Kind.STALE_DOCUMENT ->
                RefactorException(409, "The file changed while the $name server worked it out.", "try again.")
            LanguageServerFailure.Kind.INVALID_POSITION ->
                RefactorException(400, "That place is outside the file.")
            LanguageServerFailure.Kind.UNSUPPORTED ->
                RefactorException(422, "The $name language server cannot rename.")
            LanguageServerFailure.Kind.TIMEOUT ->
                RefactorException(504, "The $name language server did not answer in time. It may still be loading the project.", "try again shortly.")
            LanguageServerFailure.Kind.REMOTE ->
                RefactorException(422, "The $name language server could not rename it here.")
            LanguageServerFailure.Kind.LIMIT ->
                RefactorException(413, "The $name language server's answer was too large to take.")
            else -> {
                // Any kind not listed above is taken as a dead server, which is stopped before
                // answering.
                host.stop(server)
                RefactorException(503, "The $name language server stopped.", "try again: it starts once more.")
            }
        }
    }

    /**
     * The workspace-relative path of a uri under the open folder, or null. The raw
     * folder is tried before its real path.
     */
    fun pathOf(root: Path, uri: String): String? {
        val file = runCatching { Path.of(URI(uri)).normalize() }.getOrNull() ?: return null
        val real = runCatching { root.toRealPath() }.getOrElse { root }
        val base =
            listOf(root, real).firstOrNull { file.startsWith(it) && file != it } ?: return null
        return base.relativize(file).joinToString("/")
    }

    /** The `file:` uri of a path inside the open folder, throwing when it is outside. */
    fun uriOf(root: Path, path: String): String = file(root, path).toUri().toString()

    /** The file of a path inside the open folder, throwing when the path is outside it. */
    private fun file(root: Path, path: String): Path {
        // The leading slash is trimmed so resolve cannot treat the path as absolute and escape the
        // folder, and normalize folds "..", so "a/../../x" fails the startsWith check below.
        val file = root.resolve(path.trimStart('/')).normalize()
        // A path that resolves to the folder itself, such as "" or ".", names no file and is
        // refused too.
        if (!file.startsWith(root) || file == root) {
            throw RefactorException(400, "$path is not a file of the open folder.")
        }
        return file
    }

    private companion object {
        /**
         * The codes a retry can win: the document changed under the server's feet, or
         * the request was cancelled.
         */
        val RETRYABLE =
            setOf(ResponseErrorCode.ContentModified.value, ResponseErrorCode.RequestCancelled.value)
    }
}
