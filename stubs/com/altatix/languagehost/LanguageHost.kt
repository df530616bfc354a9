// Stand-in for the editor's language host (com.altatix.languagehost), which can't be had here:
// it holds the open folder and runs one real language server process per adapter and project.
package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerSession
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent

/**
 * How to run one language server: [languages] maps a file extension to its LSP language id, and
 * [initializationOptions] go with `initialize`.
 */
class LanguageAdapter(
    val id: String,
    val title: String,
    val languages: Map<String, String>,
    private val executable: String,
    private val projectFiles: List<String>,
    val settle: Duration,
    val initializationOptions: Any? = null,
) {
    fun languageOf(path: String): String? = languages[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]

    /** The nearest folder from [file] up to [root] that holds a project file, else [root]. */
    fun projectOf(root: Path, file: Path): Path {
        var folder = file.parent
        while (folder != null && folder.startsWith(root)) {
            if (projectFiles.any { Files.exists(folder.resolve(it)) }) return folder
            folder = folder.parent
        }
        return root
    }

    fun command(): List<String> = listOf(servers().resolve(executable).toString(), "--stdio")

    companion object {
        /** Where the servers' commands are: the `refactor.servers` property, else `stubs/node_modules/.bin`. */
        fun servers(): Path = Path.of(System.getProperty("refactor.servers", "stubs/node_modules/.bin")).toAbsolutePath()

        val PYTHON = LanguageAdapter(
            "pyright", "Pyright", mapOf("py" to "python", "pyi" to "python"),
            "pyright-langserver", listOf("pyrightconfig.json", "pyproject.toml"), 2.seconds,
        )
        val TYPESCRIPT = LanguageAdapter(
            "typescript", "TypeScript",
            mapOf(
                "ts" to "typescript", "tsx" to "typescriptreact", "js" to "javascript",
                "jsx" to "javascriptreact", "mjs" to "javascript", "cjs" to "javascript",
            ),
            "typescript-language-server", listOf("tsconfig.json", "jsconfig.json", "package.json"), 500.milliseconds,
            // Without its syntax server, no question is answered from the open files alone while the
            // project still loads.
            mapOf("tsserver" to mapOf("useSyntaxServer" to "never")),
        )
        val ALL = listOf(PYTHON, TYPESCRIPT)
    }
}

class RunningServer(
    val adapter: LanguageAdapter,
    val project: Path,
    val process: Process,
) {
    val session =
        LanguageServerSession(process.inputStream, process.outputStream, project, process::isAlive, adapter.initializationOptions)

    fun stop() {
        session.close()
        process.destroy()
    }
}

sealed interface ServerStart {
    data class Running(val server: RunningServer) : ServerStart

    /** The server's command could not start. */
    data class Unavailable(val reason: String) : ServerStart
}

class LanguageHost(
    folder: Path? = null,
    private val adapters: List<LanguageAdapter> = LanguageAdapter.ALL,
) {
    @Volatile private var open: Path? = folder?.toAbsolutePath()?.normalize()
    private val running = ConcurrentHashMap<Pair<String, Path>, RunningServer>()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { running.values.forEach { it.stop() } })
    }

    fun folder(): Path? = open

    /** Opens [folder], stopping the servers of the folder open before. */
    fun open(folder: Path) {
        running.values.toList().forEach(::stop)
        open = folder.toAbsolutePath().normalize()
    }

    fun adapterFor(path: String): LanguageAdapter? = adapters.firstOrNull { it.languageOf(path) != null }

    /** The adapter's server for [project], started the first time and reused while it runs. */
    @Synchronized
    fun start(adapter: LanguageAdapter, project: Path): ServerStart {
        val key = adapter.id to project
        running[key]?.takeIf { it.process.isAlive }?.let { return ServerStart.Running(it) }
        val process = try {
            ProcessBuilder(adapter.command()).directory(project.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            return ServerStart.Unavailable("The ${adapter.title} language server could not start: ${e.message}")
        }
        return ServerStart.Running(RunningServer(adapter, project, process).also { running[key] = it })
    }

    /**
     * Tells every running server that [paths] changed on disk, [movedTo] being where moved files now
     * are; with [reload], each server drops its synced copy of them and reads the disk again.
     */
    suspend fun filesChanged(paths: List<String>, movedTo: List<String>, reload: Boolean) {
        val root = open ?: return
        for (server in running.values) {
            val events = paths.map { path ->
                val file = root.resolve(path)
                val type = when {
                    !Files.exists(file) -> FileChangeType.Deleted
                    path in movedTo -> FileChangeType.Created
                    else -> FileChangeType.Changed
                }
                if (reload) server.session.forget(file.toUri().toString())
                FileEvent(file.toUri().toString(), type)
            }
            server.session.changed(events)
        }
    }

    fun stop(server: RunningServer) {
        running.remove(server.adapter.id to server.project, server)
        server.stop()
    }
}
