package com.altatix.refactor.plan

/**
 * The kinds of change group, each with its [id].
 */
enum class GroupKind(val id: String, val related: Boolean = false) {
  USAGES("usages"),
  COMMENTS("comments"),
  TEXT("text"),
  DYNAMIC("dynamic"),
  REPLACE("replace"),
  /**
   * related is false unless set; only these last three kinds set it.
   */
  VARIABLE("variable", related = true),
  INHERITOR("inheritor", related = true),
  TEST("test", related = true),
}
