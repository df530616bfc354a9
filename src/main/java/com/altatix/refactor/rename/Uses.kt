package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile
import org.eclipse.lsp4j.Position

/**
 * Result is null through quietly when the server can't answer.
 */
internal suspend fun ServerRenamer.uses(open: OpenFile, position: Position): NavigationResult? =
  quietly { usesAt(open, position) }
