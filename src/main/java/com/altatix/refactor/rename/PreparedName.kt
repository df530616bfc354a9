package com.altatix.refactor.rename

import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.target.SymbolDescription

/**
 * A symbol prepared for renaming: its name, the range of that name, every occurrence,
 * the server that answered, and a description of the symbol.
 */
data class PreparedName(
    val name: String,
    val range: TextRange,
    val occurrences: List<TextRange>,
    val server: String,
    val description: SymbolDescription,
    val dynamic: Boolean = false,
)
