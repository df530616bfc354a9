package com.altatix.refactor.server

import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.RunningServer
import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import java.nio.file.Path

/** An open document: its workspace root, the language server serving it, its uri and version. */
class OpenFile(
    val root: Path,
    val adapter: LanguageAdapter,
    val server: RunningServer,
    val uri: String,
    val at: DocumentVersion,
) {
    /**
     * Read from the server on every access, so this follows whatever session the server holds now.
     */
    val session: LanguageServerSession get() = server.session
}
