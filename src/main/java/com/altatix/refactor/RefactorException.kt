/*
 * Unchecked exception carrying a numeric status, message and optional hint.
 */
package com.altatix.refactor

class RefactorException(
  val status: Int,
  override val message: String,
  val hint: String? = null,
) : RuntimeException(message)
