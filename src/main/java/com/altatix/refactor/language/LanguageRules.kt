/*
 * Checks identifiers against per-language rules. nameAt finds the name around a caret offset, and
 * refusal explains why a proposed name is invalid. dynamic is carried for callers and is not read
 * here.
 */
package com.altatix.refactor.language

/**
 * What a language allows in a name, and whether its code names members dynamically.
 *
 * [part] tells the characters an identifier may hold; an identifier never starts with a digit.
 */
class LanguageRules(
    private val language: String,
    private val reserved: Set<String>,
    val dynamic: Boolean,
    private val part: (Char) -> Boolean,
) {
    /**
     * The start and text of the identifier [offset] lies in or just after, or null when there is
     * none there. For "val foo = 1", offsets 4 to 7 all give (4, "foo").
     */
    fun nameAt(text: String, offset: Int): Pair<Int, String>? {
        // An offset past either end is clamped. Offset 99 in "val foo" becomes 7 and still reads
        // (4, "foo").
        val at = offset.coerceIn(0, text.length)
        var start = at
        var end = at
        while (start > 0 && part(text[start - 1])) start--
        while (end < text.length && part(text[end])) end++
        // A run of digits, or one that starts with a digit, is a number, not a name.
        if (start == end || text[start].isDigit()) return null
        return start to text.substring(start, end)
    }

    /** Why [name] can't be a name in this language, or null when it can. */
    fun refusal(name: String): String? {
        if (name.isEmpty()) return "A name can't be empty."
        // This check runs before the digit and reserved-word checks. So "a-b" in Python is refused
        // for "-", and "2x" only for its leading digit.
        name.firstOrNull { !part(it) }?.let { return "A $language name can't hold “$it”." }
        if (name.first().isDigit()) return "A $language name can't start with a digit."
        if (name in reserved) return "“$name” is a reserved word in $language."
        return null
    }
}
