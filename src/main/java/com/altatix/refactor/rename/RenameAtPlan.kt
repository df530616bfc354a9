package com.altatix.refactor.rename

import com.altatix.languageserver.WorkspacePlan
import com.altatix.refactor.server.OpenFile

import org.eclipse.lsp4j.Position

/** Ask the language server for a rename at a position. */
internal suspend fun OpenFile.renameAtPlan(line: Int, col: Int, newName: String): WorkspacePlan =
    session.rename(at, Position(line, col), newName)
