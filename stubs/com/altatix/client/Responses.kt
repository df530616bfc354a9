// Stand-in for the editor's response types (com.altatix.client.response), which can't be had here:
// plain data with the fields the refactoring engine writes.
package com.altatix.client.response

import com.altatix.codewriter.Author
import com.altatix.codewriter.FileChange

data class TextRangeResponse(val startLine: Int, val startColumn: Int, val endLine: Int, val endColumn: Int)

data class PreparedRenameResponse(
    val name: String,
    val range: TextRangeResponse,
    val occurrences: List<TextRangeResponse>,
    val server: String,
    val kind: String,
    val resolvedName: String,
    val position: Boolean,
    val dynamic: Boolean,
)

data class RenameResponse(val plan: RefactorPlanResponse, val applied: ChangeSetResponse? = null)

data class RefactorPlanResponse(
    val id: String,
    val title: String,
    val kind: String,
    val files: List<PlanFileResponse>,
    val moves: List<PlanMoveResponse>,
    val conflicts: List<String>,
    val sources: List<String>,
    val changeCount: Int,
    val possibleCount: Int,
    val direct: Boolean,
    val groups: List<PlanGroupResponse>,
    val notes: List<String>,
)

data class PlanFileResponse(
    val path: String,
    val movedTo: String?,
    val created: Boolean,
    val deleted: Boolean,
    val unsaved: Boolean,
    val changes: List<PlanChangeResponse>,
)

data class PlanChangeResponse(
    val id: String,
    val range: TextRangeResponse,
    val old: String,
    val new: String,
    val kind: String,
    val certainty: String,
    val origin: String,
    val before: String,
    val after: String,
    val group: String,
)

data class PlanMoveResponse(val from: String, val to: String, val group: String? = null)

data class PlanGroupResponse(val id: String, val kind: String, val label: String, val related: Boolean)

data class ChangeSetResponse(
    val id: String,
    val title: String,
    val summary: String,
    val author: Author,
    val moves: List<PlanMoveResponse>,
    val edits: List<FileChange>,
    val files: List<String>,
    val undone: Boolean,
)

data class TextMatchesResponse(
    val query: String,
    val matches: Int,
    val fileCount: Int,
    val shown: Int,
    val hidden: Int,
    val files: List<TextMatchFile>,
    val note: String? = null,
)

data class TextMatchFile(val path: String, val matches: Int, val lines: List<TextMatchLine>)

data class TextMatchLine(val line: Int, val text: String, val offset: Int, val ranges: List<TextMatchRange>)

data class TextMatchRange(val start: Int, val end: Int)
