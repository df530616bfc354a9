// Stand-in for the editor's notification centre (com.altatix.notification), which can't be had here:
// it is told when a piece of work starts and when it ends.
package com.altatix.notification

data class Work(val kind: String, val title: String, val detail: String)

interface Notifier {
    fun started(work: Work)

    fun ended(work: Work)

    companion object {
        val NONE = object : Notifier {
            override fun started(work: Work) = Unit

            override fun ended(work: Work) = Unit
        }
    }
}

/** Runs [block] as [work]: the notifier hears of its start, and of its end even when it throws. */
suspend fun <T> Notifier.during(work: Work, block: suspend () -> T): T {
    started(work)
    try {
        return block()
    } finally {
        ended(work)
    }
}
