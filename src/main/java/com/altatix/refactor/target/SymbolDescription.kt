package com.altatix.refactor.target

/** One resolved symbol under the cursor: what it is and its qualified name. */
data class SymbolDescription(val kind: SymbolKind, val qualifiedName: String)
