/*
 * Pairs one file's path and base text with the changes planned for it, and flags whether the file
 * is created or deleted.
 */
package com.altatix.refactor.plan

data class FileEdit(
  val path: String,
  val base: BaseText,
  val changes: List<Change>,
  val created: Boolean = false,
  val deleted: Boolean = false,
)
