package com.altatix.refactor.plan

/**
 * The change-species identity. A change's `group` field carries this id.
 */
data class ChangeGroup(
    /** Group id, e.g. "usages". */
    val id: String,
    /** Species family. */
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
