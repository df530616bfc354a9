package com.altatix.refactor.syntax

/**
 * Converts between UTF-16 character offsets (the unit every JVM string
 * works in) and UTF-8 byte offsets, so the two can safely be mixed.
 * Plain ASCII text maps one-to-one and is short-circuited; otherwise a
 * lookup table is built once, when the instance is created.
 */
class Utf8Offsets(text: String) {

    /** Maps a UTF-16 character offset to its UTF-8 byte offset. */
    fun byteOf(offset: Int): Int {
        // Non-ASCII text throws for an offset outside 0..text.length, since the table holds
        // exactly that range.
        val table = bytes ?: return offset
        return table[offset]
    }

    /** Maps a UTF-8 byte offset to its UTF-16 character offset. */
    fun charOf(offset: Int): Int {
        val table = bytes ?: return offset
        // The table is monotonic (a byte offset never decreases as the
        // character offset grows), so binary search recovers the
        // character that starts at or covers this byte.
        var lo = 0
        var hi = table.size - 1
        while (lo < hi) {
            val middle = (lo + hi) ushr 1
            // This finds the first character whose byte start is at or past the offset. In "aé"
            // the table is [0, 1, 3], so byte 2 gives 2. Both halves of a pair share one start, so
            // the high surrogate wins.
            if (table[middle] < offset) lo = middle + 1 else hi = middle
        }
        return lo
    }

    /**
     * Entry `i` is the UTF-8 byte offset where character `i` begins.
     * Null when the text is all ASCII, in which case every offset is
     * already the same in both units.
     */
    private val bytes: IntArray? =
        if (text.all { it.code < 0x80 }) null else {
            // There is one extra slot so the end offset maps to the total byte count.
            val table = IntArray(text.length + 1)
            var at = 0
            var i = 0
            while (i < text.length) {
                table[i] = at
                val c = text[i]
                if (Character.isHighSurrogate(c) && i + 1 < text.length &&
                    Character.isLowSurrogate(text[i + 1])
                ) {
                    // A surrogate pair is one code point and so four
                    // UTF-8 bytes; it occupies two JVM chars, the
                    // second of which also starts at the pair start.
                    table[i + 1] = at
                    at += 4
                    i += 2
                    continue
                }
                // A lone surrogate falls through to three bytes, because its code is at least
                // 0x800.
                at += when {
                    c.code < 0x80 -> 1
                    c.code < 0x800 -> 2
                    else -> 3
                }
                i++
            }
            table[text.length] = at
            table
        }
}
