package com.altatix.refactor.plan

import com.altatix.codewriter.FileMove

/**
 * What one pass contributes to the plan. Immutable.
 */
data class Contribution(
  val changes: Map<String, List<Change>> = emptyMap(),
  val moves: List<FileMove> = emptyList(),
  val created: Set<String> = emptySet(),
  val deleted: Set<String> = emptySet(),
  val conflicts: List<Conflict> = emptyList(),
  val sources: List<String> = emptyList(),
  val groups: List<ChangeGroup> = emptyList(),
  val moveGroups: Map<String, String> = emptyMap(),
  val notes: List<String> = emptyList(),
) {
  /**
   * Files every change of this pass, and every file move, under one group.
   * Every edit is re-tagged, not just the one that brought the file in.
   */
  fun inGroup(group: ChangeGroup): Contribution =
    copy(
      changes = changes.mapValues { (_, edits) -> edits.map { it.copy(group = group.id) } },
      groups = listOf(group),
      moveGroups = moves.associate { it.from to group.id },
    )

  /** Keeps only the changes to files that [keep] accepts. */
  fun within(keep: (String) -> Boolean): Contribution =
    copy(changes = changes.filterKeys(keep))

  companion object {
    // Every field is empty, so this contributes nothing, and any Contribution() equals it.
    // Grouping it with inGroup still records the group, so the result no longer equals EMPTY.
    val EMPTY = Contribution()
  }
}
