/*
 * Fetches the definition at a position from the session; prepareDefinition calls it through
 * quietly, so a failure becomes null.
 */
package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile
import org.eclipse.lsp4j.Position

internal suspend fun prepareDefinitionAt(open: OpenFile, position: Position): NavigationResult {
  return open.session.definition(open.at, position)
}
