package com.altatix.refactor.replace

import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.PathMatcher

/**
 * Compact filter for choosing which files to edit.
 *
 * Comma separates alternatives; a leading `!` excludes. A glob with no slash matches the file
 * name alone, and one with a slash matches the whole path, so `*.gradle.kts` reaches gradle
 * scripts at any depth. With no including globs, every file not excluded is kept.
 */
public class FileMask(mask: String) {
    private val keep = ArrayList<Pair<PathMatcher, Boolean>>()
    private val leave = ArrayList<Pair<PathMatcher, Boolean>>()

    init {
        val raws = mask.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (raw in raws) {
            val leaving = raw.startsWith("!")
            val glob = raw.removePrefix("!").trim()
            // A lone `!` leaves an empty glob, which is ignored.
            if (glob.isEmpty()) continue
            val matcher = FileSystems.getDefault().getPathMatcher("glob:$glob")
            // The flag records whether the glob holds a slash. That selects whole-path matching
            // instead of name-only matching.
            val entry = matcher to glob.contains('/')
            if (leaving) leave += entry else keep += entry
        }
    }

    public fun keeps(path: String): Boolean {
        val whole = Path.of(path)
        // A path with no file name, such as a root, is never kept.
        val name = whole.fileName ?: return false
        val keptIn = keep.isEmpty() || keepsAny(whole, name, keep)
        return keptIn && !keepsAny(whole, name, leave)
    }

    private fun keepsAny(whole: Path, name: Path, globs: List<Pair<PathMatcher, Boolean>>): Boolean =
        globs.any { (matcher, byPath) -> matcher.matches(if (byPath) whole else name) }
}
