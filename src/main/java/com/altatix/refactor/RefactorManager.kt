package com.altatix.refactor

import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.client.response.ChangeSetResponse
import com.altatix.client.response.PreparedRenameResponse
import com.altatix.client.response.RefactorPlanResponse
import com.altatix.client.response.RenameResponse
import com.altatix.client.response.TextMatchesResponse

/**
 * Plans come from rename and replace, and plan and apply look them up by id. Undo takes the id of
 * the change set that apply returns. Every suspend method here returns a nullable response. Plan
 * is blocking and non-null, so an unknown id cannot be reported there as null.
 */
interface RefactorManager {
  /**
   * Inspects a position without changing anything: the resolved symbol, where it is referenced, and
   * which server answered.
   */
  suspend fun prepareRename(request: PrepareRenameRequest): PreparedRenameResponse?

  /**
   * Computes the rename as a plan: edits across every reference, declaration, and string
   * occurrence the server could resolve. Nothing is written at this point.
   */
  suspend fun rename(request: RenameRequest): RenameResponse?

  /**
   * Computes a regex replace across one folder or the whole project as a plan, one change per match.
   * The client chooses, per occurrence, via `changes` in the apply request whether to act on it.
   */
  suspend fun replace(request: ReplaceRequest): RefactorPlanResponse?

  /**
   * Lists every regex match across one folder or the whole project, without changing anything.
   */
  suspend fun findText(request: FindTextRequest): TextMatchesResponse?

  /** Opens a previously computed plan for review. */
  fun plan(id: String): RefactorPlanResponse

  /**
   * Applies a plan: opens its files through the shared buffer set, writes every open file back in
   * place, and writes the touched files that are not open to disk. Never touches files that are not
   * part of the plan. The returned change set is the record [undo] consumes.
   */
  suspend fun apply(
    id: String,
    request: ApplyPlanRequest,
  ): ChangeSetResponse?

  /** Reverts an applied change set in place and reports the files that could not be touched. */
  suspend fun undo(id: String): ChangeSetResponse?
}
