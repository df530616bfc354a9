/*
 * Asks the open file's server session for the definition at a target's line and column, which LSP
 * counts from zero.
 */
package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile
import com.altatix.refactor.target.SymbolTarget
import org.eclipse.lsp4j.Position

internal suspend fun describeDefinition(open: OpenFile, target: SymbolTarget): NavigationResult {
  val position = Position(target.line, target.column)
  return open.session.definition(open.at, position)
}
