package com.altatix.refactor.rename

import com.altatix.refactor.plan.BaseTexts
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Path

/**
 * Everything a rename needs: the root, the target, the old and new names, the options,
 * and the base texts.
 */
data class RenameJob(
    val root: Path,
    val target: SymbolTarget,
    val oldName: String,
    val newName: String,
    val options: RenameOptions,
    val bases: BaseTexts,
)
