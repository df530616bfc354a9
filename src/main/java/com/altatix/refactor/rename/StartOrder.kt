package com.altatix.refactor.rename

import com.altatix.refactor.plan.TextRange
import kotlin.comparisons.compareValues

/**
 * Orders ranges by their start offset, ascending.
 */
internal val startOrder: Comparator<TextRange> =
  Comparator { a, b -> compareValues(a.start, b.start) }
