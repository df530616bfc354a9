package com.altatix.refactor.plan

/**
 * One planned span replacement. [range] is the span being replaced, [old] is the current text,
 * [new] the replacement. [group] is the id of the [ChangeGroup] this change belongs to.
 */
data class Change(
    val range: TextRange,
    val old: String,
    val new: String,
    val kind: ChangeKind,
    val certainty: Certainty,
    val origin: Origin,
    val id: String = "",
    val group: String = ChangeGroup.USAGES,
)
