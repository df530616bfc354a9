package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile

import org.eclipse.lsp4j.Position

/** Find the definition's uses through the language server. */
internal suspend fun OpenFile.usesFound(job: RenameJob): NavigationResult =
    session.references(at, Position(job.target.line, job.target.column), false)
