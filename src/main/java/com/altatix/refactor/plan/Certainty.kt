/*
 * Defines two certainty levels, each paired with a lowercase string id.
 */
package com.altatix.refactor.plan

enum class Certainty(
    val id: String,
) {
    CERTAIN("certain"),
    POSSIBLE("possible"),
}
