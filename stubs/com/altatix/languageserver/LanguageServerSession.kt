// Stand-in for the editor's language server client (com.altatix.languageserver), which can't be had here:
// one session with a real language server, spoken to through lsp4j.
package com.altatix.languageserver

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceEditCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/** The version of one synced document that a question is asked against. */
data class DocumentVersion(val uri: String, val version: Int)

data class NavigationTarget(val uri: String, val selectionRange: Range)

data class NavigationResult(val targets: List<NavigationTarget>)

/** What may be renamed: either part may be null when the server leaves it to the client. */
data class PreparedRename(val range: Range?, val placeholder: String?)

/** A server's `WorkspaceEdit`, flattened: text edits per document uri, and file renames, creates and deletes. */
data class WorkspacePlan(
    val edits: Map<String, List<TextEdit>>,
    val renames: List<Pair<String, String>>,
    val creates: List<String>,
    val deletes: List<String>,
) {
    fun isEmpty(): Boolean = edits.values.all { it.isEmpty() } && renames.isEmpty() && creates.isEmpty() && deletes.isEmpty()
}

class LanguageServerFailure(val kind: Kind, message: String, val code: Int? = null) : Exception(message) {
    enum class Kind { STALE_DOCUMENT, INVALID_POSITION, UNSUPPORTED, TIMEOUT, REMOTE, LIMIT, STOPPED }

    override fun toString(): String = "$kind${code?.let { " ($it)" } ?: ""}: $message"
}

/** A session with a server whose process speaks on [input] and [output], for the project at [root]. */
class LanguageServerSession(
    input: InputStream,
    output: OutputStream,
    root: Path,
    private val alive: () -> Boolean,
    initializationOptions: Any? = null,
) {
    private class Document(val version: Int, val text: String, val open: Boolean)

    private val documents = ConcurrentHashMap<String, Document>()
    private val syncing = Mutex()
    @Volatile private var lastHeard = System.nanoTime()
    @Volatile private var settled = false
    private val folder = WorkspaceFolder(root.toUri().toString(), root.fileName?.toString() ?: "/")

    private val client = object : LanguageClient {
        override fun telemetryEvent(`object`: Any?) = heard()
        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = heard()
        override fun showMessage(messageParams: MessageParams) = heard()
        override fun logMessage(message: MessageParams) = heard()
        override fun notifyProgress(params: ProgressParams) = heard()
        override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
            CompletableFuture.completedFuture(null)
        override fun registerCapability(params: RegistrationParams): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)
        override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)
        override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)
        override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> = CompletableFuture.completedFuture(listOf(folder))
        override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any?>> =
            CompletableFuture.completedFuture(params.items.map { null })
        // Edits the server wants to make on its own are not this client's to apply.
        override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> =
            CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(false))
    }

    private val server: LanguageServer
    private val ready: CompletableFuture<InitializeResult>

    init {
        val launcher = LSPLauncher.createClientLauncher(client, input, output)
        server = launcher.remoteProxy
        launcher.startListening()
        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            rootUri = folder.uri
            workspaceFolders = listOf(folder)
            this.initializationOptions = initializationOptions
            capabilities = ClientCapabilities().apply {
                textDocument = TextDocumentClientCapabilities().apply { rename = RenameCapabilities(true) }
                workspace = WorkspaceClientCapabilities().apply {
                    workspaceEdit = WorkspaceEditCapabilities().apply {
                        documentChanges = true
                        resourceOperations = listOf("create", "rename", "delete")
                    }
                    didChangeWatchedFiles = DidChangeWatchedFilesCapabilities(true)
                    workspaceFolders = true
                }
            }
        }
        ready = server.initialize(params).thenApply { result -> server.initialized(InitializedParams()); result }
    }

    private fun heard() {
        lastHeard = System.nanoTime()
    }

    /** Waits for the server to answer `initialize`, then, the first time, for it to be quiet for [settle]. */
    suspend fun awaitReady(patience: Duration, settle: Duration) {
        val deadline = System.nanoTime() + patience.inWholeNanoseconds
        call { withTimeout(patience) { ready.await() } }
        while (!settled) {
            val quiet = (System.nanoTime() - lastHeard).nanoseconds
            if (quiet >= settle || System.nanoTime() > deadline) settled = true else delay(settle - quiet)
        }
    }

    /** Sends [text] as the document's content: opened the first time, changed to the next version after. */
    suspend fun sync(uri: String, languageId: String, text: String): DocumentVersion = syncing.withLock {
        val known = documents[uri]
        if (known != null && known.open && known.text == text) return DocumentVersion(uri, known.version)
        if (!alive()) throw stopped()
        val version = (known?.version ?: 0) + 1
        if (known?.open == true) {
            val change = DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, version), listOf(TextDocumentContentChangeEvent(text)))
            server.textDocumentService.didChange(change)
        } else {
            server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, version, text)))
        }
        documents[uri] = Document(version, text, true)
        DocumentVersion(uri, version)
    }

    /** Drops the synced copy of [uri], so the server reads it from the disk again. */
    suspend fun forget(uri: String) = syncing.withLock {
        val known = documents[uri]
        if (known != null && known.open && alive()) {
            server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri)))
            documents[uri] = Document(known.version, known.text, false)
        }
    }

    fun changed(events: List<FileEvent>) {
        if (events.isNotEmpty() && alive()) server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(events))
    }

    suspend fun definition(at: DocumentVersion, position: Position): NavigationResult =
        ask(at, position, capabilities().definitionProvider) {
            server.textDocumentService.definition(DefinitionParams(TextDocumentIdentifier(at.uri), position))
        }.let(::navigation)

    suspend fun implementation(at: DocumentVersion, position: Position): NavigationResult =
        ask(at, position, capabilities().implementationProvider) {
            server.textDocumentService.implementation(ImplementationParams(TextDocumentIdentifier(at.uri), position))
        }.let(::navigation)

    suspend fun references(at: DocumentVersion, position: Position, includeDeclaration: Boolean): NavigationResult {
        val found = ask(at, position, capabilities().referencesProvider) {
            server.textDocumentService.references(
                ReferenceParams(TextDocumentIdentifier(at.uri), position, ReferenceContext(includeDeclaration)),
            )
        }
        return NavigationResult(limited(found.orEmpty()).map { NavigationTarget(it.uri, it.range) })
    }

    /** Null when the server says nothing there can be renamed. */
    suspend fun prepareRename(at: DocumentVersion, position: Position): PreparedRename? {
        val rename = capabilities().renameProvider
        // A server that renames but does not prepare leaves the name to the client's own rules.
        if (rename != null && rename.isRight && rename.right.prepareProvider != true) return PreparedRename(null, null)
        if (rename != null && rename.isLeft && rename.left == true) return PreparedRename(null, null)
        val answer = ask(at, position, rename) {
            server.textDocumentService.prepareRename(PrepareRenameParams(TextDocumentIdentifier(at.uri), position))
        } ?: return null
        return when {
            answer.isFirst -> PreparedRename(answer.first, null)
            answer.isSecond -> PreparedRename(answer.second.range, answer.second.placeholder)
            else -> PreparedRename(null, null)
        }
    }

    suspend fun rename(at: DocumentVersion, position: Position, newName: String): WorkspacePlan {
        val edit = ask(at, position, capabilities().renameProvider) {
            server.textDocumentService.rename(RenameParams(TextDocumentIdentifier(at.uri), position, newName))
        } ?: WorkspaceEdit()
        val edits = LinkedHashMap<String, MutableList<TextEdit>>()
        val renames = ArrayList<Pair<String, String>>()
        val creates = ArrayList<String>()
        val deletes = ArrayList<String>()
        edit.changes?.forEach { (uri, list) -> edits.getOrPut(uri) { ArrayList() } += list }
        for (change in edit.documentChanges.orEmpty()) {
            if (change.isLeft) {
                edits.getOrPut(change.left.textDocument.uri) { ArrayList() } += change.left.edits
            } else when (val operation = change.right) {
                is org.eclipse.lsp4j.RenameFile -> renames += operation.oldUri to operation.newUri
                is org.eclipse.lsp4j.CreateFile -> creates += operation.uri
                is org.eclipse.lsp4j.DeleteFile -> deletes += operation.uri
            }
        }
        limited(edits.values.flatten())
        return WorkspacePlan(edits, renames, creates, deletes)
    }

    /** Ends the session: `shutdown`, then `exit`, waiting a little for the first. */
    fun close() {
        if (!alive()) return
        runCatching { server.shutdown().get(2, java.util.concurrent.TimeUnit.SECONDS) }
        runCatching { server.exit() }
    }

    private fun capabilities() = ready.getNow(null)?.capabilities ?: throw stopped()

    private fun navigation(found: Either<out List<Location>, out List<LocationLink>>?): NavigationResult {
        val targets = when {
            found == null -> emptyList()
            found.isLeft -> found.left.map { NavigationTarget(it.uri, it.range) }
            else -> found.right.map { NavigationTarget(it.targetUri, it.targetSelectionRange) }
        }
        return NavigationResult(limited(targets))
    }

    private fun <T> limited(all: List<T>): List<T> {
        if (all.size > MAX_ANSWERS) throw LanguageServerFailure(LanguageServerFailure.Kind.LIMIT, "${all.size} answers, over $MAX_ANSWERS")
        return all
    }

    /** Asks a question about [at]: refused when [at] is stale, the position is outside it, or [capable] says no. */
    private suspend fun <T> ask(at: DocumentVersion, position: Position, capable: Any?, request: () -> CompletableFuture<T>): T {
        val known = documents[at.uri]
        if (known != null && at.version < known.version) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.STALE_DOCUMENT, "${at.uri} is at ${known.version}, not ${at.version}")
        }
        val lines = known?.text?.count { it == '\n' }?.plus(1) ?: Int.MAX_VALUE
        if (position.line < 0 || position.character < 0 || position.line >= lines) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.INVALID_POSITION, "${position.line}:${position.character} is outside ${at.uri}")
        }
        if (capable == null || capable == false || (capable is Either<*, *> && capable.isLeft && capable.left == false)) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.UNSUPPORTED, "The server does not offer that")
        }
        return call { withTimeout(ANSWER_WITHIN) { request().await() } }
    }

    private suspend fun <T> call(block: suspend () -> T): T {
        if (!alive()) throw stopped()
        try {
            return block()
        } catch (e: TimeoutCancellationException) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.TIMEOUT, "No answer in time")
        } catch (e: ResponseErrorException) {
            val code = e.responseError.code
            val kind = if (code == ResponseErrorCode.MethodNotFound.value) LanguageServerFailure.Kind.UNSUPPORTED else LanguageServerFailure.Kind.REMOTE
            throw LanguageServerFailure(kind, e.responseError.message, code)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!alive()) throw stopped()
            throw LanguageServerFailure(LanguageServerFailure.Kind.REMOTE, e.message ?: e.toString())
        }
    }

    private fun stopped() = LanguageServerFailure(LanguageServerFailure.Kind.STOPPED, "The server's process has stopped")

    private companion object {
        val ANSWER_WITHIN = 60.seconds
        const val MAX_ANSWERS = 100_000
    }
}
