/*
 * Holds plans in a concurrent map keyed by id and expires them lazily. get drops an expired plan
 * when it is asked for, and size sweeps all expired plans before counting.
 */
package com.altatix.refactor.plan

import java.util.concurrent.ConcurrentHashMap

/** Keeps plans in memory for [KEEP_MILLIS] after they were worked out; a restart loses them all. */
class MemoryPlanStore(private val now: () -> Long = System::currentTimeMillis) : PlanStore {
    private val plans = ConcurrentHashMap<String, RefactorPlan>()

    override fun put(plan: RefactorPlan) {
        plans[plan.id] = plan
    }

    override fun get(id: String): RefactorPlan? {
        val plan = plans[id] ?: return null
        if (now() - plan.createdAt < KEEP_MILLIS) return plan
        // The two-argument remove drops the entry only if it still holds this plan, so a newer
        // plan put under the same id meanwhile stays.
        plans.remove(id, plan)
        return null
    }

    override fun remove(id: String) {
        plans.remove(id)
    }

    override fun clear() = plans.clear()

    override val size: Int
        get() {
            plans.values.removeIf { now() - it.createdAt >= KEEP_MILLIS }
            return plans.size
        }

    override val policy: String
        get() = "Each plan is kept in memory for ten minutes after it is worked out, and lost on restart."

    private companion object {
        const val KEEP_MILLIS = 10 * 60 * 1000L
    }
}
