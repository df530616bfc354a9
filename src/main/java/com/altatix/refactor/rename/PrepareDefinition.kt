package com.altatix.refactor.rename

import com.altatix.languageserver.NavigationResult
import com.altatix.refactor.server.OpenFile
import org.eclipse.lsp4j.Position

/**
 * Result is nullable through quietly; JvmName keeps this JVM signature from clashing.
 */
@JvmName("prepareDefinitionWithOpenFilePosition")
internal suspend fun ServerRenamer.prepareDefinition(open: OpenFile, position: Position): NavigationResult? =
  quietly { prepareDefinitionAt(open, position) }
