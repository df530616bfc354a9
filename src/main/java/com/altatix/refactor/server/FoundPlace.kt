package com.altatix.refactor.server

import com.altatix.refactor.plan.TextRange

/** A place a name turned up: a file path and the range in that file. */
data class FoundPlace(val path: String, val range: TextRange)
