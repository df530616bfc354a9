/*
 * Asks the open file's server session for the definition at the rename target's line and column,
 * which LSP counts from zero.
 */
package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile
import org.eclipse.lsp4j.Position

internal suspend fun declarationOfFound(open: OpenFile, job: RenameJob): NavigationResult {
  val position = Position(job.target.line, job.target.column)
  return open.session.definition(open.at, position)
}
