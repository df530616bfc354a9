// Stand-in for the editor's request types (com.altatix.client.request), which can't be had here:
// plain data with the fields the refactoring engine reads.
package com.altatix.client.request

data class PrepareRenameRequest(
    val file: String,
    val text: String,
    val line: Int,
    val character: Int,
)

data class RenameRequest(
    val file: String,
    val text: String,
    val line: Int,
    val character: Int,
    val newName: String,
    val buffers: Map<String, String> = emptyMap(),
    val apply: Boolean = false,
    val options: RenameOptionsRequest? = null,
)

data class RenameOptionsRequest(
    val comments: Boolean = false,
    val text: Boolean = false,
    val variables: Boolean = false,
    val inheritors: Boolean = false,
    val tests: Boolean = false,
    val dynamic: Boolean? = null,
    val scope: String? = null,
    val openFiles: List<String> = emptyList(),
)

data class ReplaceRequest(
    val query: String,
    val replacement: String,
    val regex: Boolean = false,
    val matchCase: Boolean = false,
    val wholeWords: Boolean = false,
    val mask: String = "",
    val directory: String = "",
    val buffers: Map<String, String> = emptyMap(),
)

data class FindTextRequest(
    val query: String,
    val regex: Boolean = false,
    val matchCase: Boolean = false,
    val wholeWords: Boolean = false,
    val mask: String = "",
    val directory: String = "",
    val buffers: Map<String, String> = emptyMap(),
)

data class ApplyPlanRequest(
    val excluded: List<String> = emptyList(),
    val excludedMoves: List<String> = emptyList(),
)
