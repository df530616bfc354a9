package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile
import org.eclipse.lsp4j.Position

/**
 * Result is nullable through quietly; JvmName keeps this JVM signature from clashing.
 */
@JvmName("usesWithOpenFilePosition")
internal suspend fun ServerRenamer.uses(open: OpenFile, position: Position): NavigationResult? =
  quietly { usesAt(open, position) }
