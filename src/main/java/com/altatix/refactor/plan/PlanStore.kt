package com.altatix.refactor.plan

/** Keeps refactor plans by id. */
interface PlanStore {
    fun put(plan: RefactorPlan)

    /**
     * Null when no plan with this id is held.
     */
    operator fun get(id: String): RefactorPlan?

    fun remove(id: String)

    fun clear()

    /** How many plans are held. */
    val size: Int

    /** What the store keeps and what it loses, in one line. */
    val policy: String
}
