/*
 * Sends a prepare-rename request at the position through the file's session and returns its
 * nullable answer unchanged.
 */
package com.altatix.refactor.rename

import com.altatix.languageserver.PreparedRename
import com.altatix.refactor.server.OpenFile
import org.eclipse.lsp4j.Position

internal suspend fun prepareRenameCall(open: OpenFile, position: Position): PreparedRename? {
  return open.session.prepareRename(open.at, position)
}
