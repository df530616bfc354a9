/*
 * Maps rename preparations, refactor plans and change sets onto client response types, holding no
 * state of its own. Each plan file is mapped with its changes, and each change goes to the private
 * change helper, which reads the file's base text to build a one-line preview. Move destinations
 * are indexed by source path once per plan.
 */
package com.altatix.refactor

import com.altatix.client.response.ChangeSetResponse
import com.altatix.client.response.PlanChangeResponse
import com.altatix.client.response.PlanFileResponse
import com.altatix.client.response.PlanGroupResponse
import com.altatix.client.response.PlanMoveResponse
import com.altatix.client.response.PreparedRenameResponse
import com.altatix.client.response.RefactorPlanResponse
import com.altatix.client.response.TextRangeResponse
import com.altatix.codewriter.ChangeSet
import com.altatix.codewriter.FileMove
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.Conflict
import com.altatix.refactor.plan.FileEdit
import com.altatix.refactor.plan.RefactorPlan
import com.altatix.refactor.plan.TextRange
import com.altatix.refactor.rename.PreparedName

/** Converts prepared names, plans and change sets into their wire form, computing each change's before/after line. */
object PlanResponses {

  fun prepared(name: PreparedName): PreparedRenameResponse =
    PreparedRenameResponse(
      name = name.name,
      range = name.range.range(),
      occurrences = name.occurrences.map { it.range() },
      server = name.server,
      kind = name.description.kind.id,
      resolvedName = name.description.qualifiedName,
      position = name.description.kind.type,
      dynamic = name.dynamic,
    )

  fun plan(plan: RefactorPlan): RefactorPlanResponse {
    // Keyed by source path, so a file with no move gets null, and if two moves share a source the
    // later one wins.
    val movedTo = plan.moves.associate { it.from to it.to }
    // A file the plan creates always reports unsaved as false, and each move gets its group by
    // source path, or null when none is recorded.
    return RefactorPlanResponse(
      id = plan.id,
      title = plan.title,
      kind = plan.kind.id,
      files =
        plan.files.map { file ->
          PlanFileResponse(
            path = file.path,
            movedTo = movedTo[file.path],
            created = file.created,
            deleted = file.deleted,
            unsaved = file.base.unsaved && !file.created,
            changes = file.changes.map { change(file, it) },
          )
        },
      moves = plan.moves.map { PlanMoveResponse(it.from, it.to, plan.moveGroups[it.from]) },
      conflicts = plan.conflicts.map { it.reason },
      sources = plan.sources,
      changeCount = plan.changeCount,
      possibleCount = plan.possibleCount,
      direct = plan.direct,
      groups =
        plan.groups.map {
          PlanGroupResponse(it.id, it.kind.id, it.label, it.kind.related)
        },
      notes = plan.notes,
    )
  }

  /**
   * The summary comes from the caller, and moves are sent without group information.
   */
  fun set(set: ChangeSet, summary: String): ChangeSetResponse =
    ChangeSetResponse(
      id = set.id,
      title = set.title,
      summary = summary,
      author = set.author,
      moves = set.moves.map { PlanMoveResponse(it.from, it.to) },
      edits = set.edits,
      files = set.files,
      undone = set.undone,
    )

  /**
   * Before is the base line at the range start, and after splices the replacement's first line
   * between the text before startColumn and the text after endColumn. For example, "val foo = 1"
   * with columns 4 to 7 and new "bar" gives "val bar = 1".
   */
  private fun change(file: FileEdit, change: Change): PlanChangeResponse {
    val lines = file.base.lines
    val range = change.range
    // An empty base yields an empty line instead of looking up a line that does not exist.
    val beforeLine = if (lines.lines == 0) "" else lines.line(range.startLine)
    // A multi-line range keeps no tail, and columns are clamped to the line length so substring
    // cannot throw.
    val tail = if (range.endLine == range.startLine) beforeLine.substring(minOf(range.endColumn, beforeLine.length)) else ""
    val after = beforeLine.substring(0, minOf(range.startColumn, beforeLine.length)) +
      change.new.substringBefore('\n') + tail
    return PlanChangeResponse(
      id = change.id,
      range = range.range(),
      old = change.old,
      new = change.new,
      kind = change.kind.id,
      certainty = change.certainty.id,
      origin = change.origin.label,
      before = beforeLine,
      after = after,
      group = change.group,
    )
  }

  private fun TextRange.range() = TextRangeResponse(startLine, startColumn, endLine, endColumn)
}
