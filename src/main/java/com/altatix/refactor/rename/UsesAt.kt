/*
 * Fetches references at a position from the session; uses calls it through quietly, so a failure
 * becomes null.
 */
package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile
import org.eclipse.lsp4j.Position

internal suspend fun usesAt(open: OpenFile, position: Position): NavigationResult {
  return open.session.references(open.at, position, true)
}
