// Stand-in for the editor's cache registry (com.altatix.cache), which can't be had here:
// each cache reports itself when asked and can be cleared by name.
package com.altatix.cache

import java.util.concurrent.ConcurrentHashMap

data class CacheReport(val name: String, val kind: String, val entries: Int, val policy: String)

class CacheRegistry {
    private class Entry(val report: () -> CacheReport, val clear: () -> Unit)

    private val caches = ConcurrentHashMap<String, Entry>()

    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        caches[name] = Entry(report, clear)
    }

    fun reports(): List<CacheReport> = caches.values.map { it.report() }.sortedBy { it.name }

    /** Clears the cache of that name; false when there is none. */
    fun clear(name: String): Boolean = caches[name]?.clear?.invoke() != null
}
