/*
 * Holds one find-and-replace request, with flags defaulting to off and mask and directory to
 * empty.
 */
package com.altatix.refactor.replace

data class ReplaceQuery(
    val text: String,
    val replacement: String,
    val regex: Boolean = false,
    val matchCase: Boolean = false,
    val wholeWords: Boolean = false,
    val mask: String = "",
    val directory: String = "",
)
