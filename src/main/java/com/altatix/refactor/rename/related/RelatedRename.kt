package com.altatix.refactor.rename.related

import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.TextRange

/**
 * A cascading rename of a declaration related to the renamed target.
 */
data class RelatedRename(
    val kind: GroupKind,
    val path: String,
    val at: TextRange?,
    val from: String,
    val to: String,
    /** When set, also renames the FILE to this path (a test file). */
    val moveTo: String? = null,
)
