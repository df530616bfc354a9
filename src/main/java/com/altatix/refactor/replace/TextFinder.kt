package com.altatix.refactor.replace

import com.altatix.client.response.TextMatchFile
import com.altatix.client.response.TextMatchLine
import com.altatix.client.response.TextMatchRange
import com.altatix.client.response.TextMatchesResponse
import com.altatix.refactor.RefactorException
import com.altatix.refactor.files.FolderFiles
import com.altatix.refactor.plan.BaseTexts
import com.altatix.refactor.rename.TestPaths
import java.nio.file.Path

/**
 * Read-only text search. Gets the path list from [MatchingFiles], then reads each file through
 * [BaseTexts], preferring the caller's buffer over the disk text.
 */
class TextFinder(private val files: FolderFiles) {
    suspend fun find(
        root: Path,
        query: ReplaceQuery,
        buffers: Map<String, String>,
        read: suspend (String) -> String?,
    ): TextMatchesResponse {
        if (query.text.isEmpty()) throw RefactorException(422, "Type what to find.")
        val bases = BaseTexts(buffers, read)
        val typed = search(root, query, buffers, bases)

        // A quoted plain-text query that matches nothing is retried without its quotes.
        val inner = if (query.regex || typed.matches > 0) null else unquoted(query.text)
        // Regex queries, and queries that already matched, are never retried.
        if (inner == null) return typed
        val bare = search(root, query.copy(text = inner), buffers, bases)
        return if (bare.matches > 0) {
            bare.copy(note = "Nothing has ${query.text} with its quotes, so this is $inner without them.")
        } else {
            typed
        }
    }

    private suspend fun search(
        root: Path,
        query: ReplaceQuery,
        buffers: Map<String, String>,
        bases: BaseTexts,
    ): TextMatchesResponse {
        val pattern = QueryPattern.compile(query)
        val found = MatchingFiles(files).find(root, query, pattern, bases, buffers.keys)
            .sortedWith(compareBy({ rank(it) }, { it }))

        var matches = 0
        var shown = 0
        val results = ArrayList<TextMatchFile>()
        for (path in found) {
            // Paths with no text from bases are skipped and not counted.
            val text = bases.peek(path) ?: continue
            val starts = lineStarts(text)
            // Matches arrive in text order, so this map lists lines in ascending order.
            val byLine = LinkedHashMap<Int, MutableList<IntRange>>()
            var inFile = 0
            val matcher = pattern.matcher(text)
            while (matcher.find()) {
                // Skip zero-width hits such as `^` or `a*`. Matcher.find still moves past them, so
                // the loop ends, but they are neither counted nor shown.
                if (matcher.end() == matcher.start()) continue
                inFile++
                // Previews are capped; a file full of the term still gets counted in full.
                if (shown < MAX_SHOWN) {
                    shown++
                    byLine.getOrPut(lineOf(starts, matcher.start())) { mutableListOf() }
                        .add(matcher.start() until matcher.end())
                }
            }
            if (inFile == 0) continue
            matches += inFile
            results += TextMatchFile(path, inFile, byLine.map { (line, ranges) -> preview(text, starts, line, ranges) })
        }

        return TextMatchesResponse(query.text, matches, results.size, shown, matches - shown, results)
    }

    private fun preview(text: String, starts: IntArray, line: Int, ranges: List<IntRange>): TextMatchLine {
        val start = starts[line]
        // The next line start minus one drops the '\n'. The last line runs to the end of the text.
        val end = (if (line + 1 < starts.size) starts[line + 1] - 1 else text.length).let {
            // In a CRLF file that newline is two characters; don't let its \r show in the preview
            if (it > start && text[it - 1] == '\r') it - 1 else it
        }
        // A very long line is cut to a window around the first hit.
        val windowStart = if (end - start <= PREVIEW) start else maxOf(start, ranges.first().first - LEAD)
        val windowEnd = minOf(end, windowStart + PREVIEW)
        return TextMatchLine(
            line = line + 1,
            text = text.substring(windowStart, windowEnd),
            offset = windowStart - start,
            ranges = ranges
                .filter { it.first < windowEnd }
                .map { TextMatchRange(it.first - windowStart, minOf(it.last + 1, windowEnd) - windowStart) },
        )
    }

    /** `"Backup scheduled"` → `Backup scheduled`; null when there are no balanced quotes. */
    private fun unquoted(text: String): String? {
        val trimmed = text.trim()
        // Requiring at least 3 characters ensures there is something between the quotes.
        if (trimmed.length < 3 || trimmed.first() != trimmed.last() || trimmed.first() !in QUOTES) return null
        return trimmed.substring(1, trimmed.length - 1).takeIf { it.isNotBlank() }
    }

    /** Sort key: code first, then tests, docs last. */
    private fun rank(path: String): Int {
        val ext = path.substringAfterLast('.', "").lowercase()
        return when {
            // Docs are checked first, so a test file with a doc extension still sorts last.
            ext in DOCS -> 2
            TestPaths.isTest(path) -> 1
            else -> 0
        }
    }

    /** Line start offsets; line 1 starts at 0. */
    private fun lineStarts(text: String): IntArray {
        val starts = ArrayList<Int>()
        starts += 0
        for (i in text.indices) if (text[i] == '\n') starts += i + 1
        return starts.toIntArray()
    }

    /** Greatest line start at or before [offset]. */
    private fun lineOf(starts: IntArray, offset: Int): Int {
        // A miss returns -(insertion point) - 1, so -at - 2 is the index just before the insertion
        // point. With starts [0, 5, 9] and offset 7 that gives 1. Starts begin at 0, so a
        // non-negative offset never yields -1.
        val at = starts.binarySearch(offset)
        return if (at >= 0) at else -at - 2
    }

    companion object {
        /** Cap on previews sent to the client. Every file is still counted in full. */
        const val MAX_SHOWN = 2_000
        const val PREVIEW = 240
        private const val LEAD = 60

        private val QUOTES = setOf('"', '\'', '`')
        private val DOCS = setOf("md", "mdx", "markdown", "txt", "rst", "adoc", "html", "htm")
    }
}
