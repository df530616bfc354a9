/*
 * Asks the open file's server session for implementations of the symbol at the rename job's target
 * line and column.
 */
package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile
import org.eclipse.lsp4j.Position

internal suspend fun implementationsFound(open: OpenFile, job: RenameJob): NavigationResult {
  val position = Position(job.target.line, job.target.column)
  return open.session.implementation(open.at, position)
}
