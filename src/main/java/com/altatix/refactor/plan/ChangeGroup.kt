package com.altatix.refactor.plan

/**
 * A group of changes that are shown and chosen together. A change's `group` field carries its id.
 */
data class ChangeGroup(
    /** Group id, e.g. "usages". */
    val id: String,
    /** The kind of changes the group holds. */
    val kind: GroupKind,
    /** Human-readable label. */
    val label: String,
) {
    /**
     * Change.group defaults to USAGES, so a change built without naming a group lands here.
     */
    companion object {
        /** Id of the group holding every usage change. */
        const val USAGES: String = "usages"
    }
}
