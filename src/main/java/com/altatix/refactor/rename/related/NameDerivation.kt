package com.altatix.refactor.rename.related

/**
 * Turns `Search` / `search` / `SEARCH` into the same words and writes them back in the new name's case:
 *  `Search→Lookup, search→lookup, SEARCH→LOOKUP, SearchBar→LookupBar`.
 */
object NameDerivation {

    fun derive(name: String, old: String, new: String): String? {
        if (old.isEmpty() || new.isEmpty()) return null
        val forms = forms(old, new)

        val out = StringBuilder()
        var i = 0
        var changed = false
        while (i < name.length) {
            val hit = forms.firstOrNull { (form, _) -> name.startsWith(form, i) && starts(name, i, form) && ends(name, i + form.length, form) }
            if (hit == null) { out.append(name[i]); i++ } else { out.append(hit.second); i += hit.first.length; changed = true }
        }
        // Null both when no form matched and when rewriting left the text unchanged, so callers
        // never get a no-op rename.
        return if (changed && out.toString() != name) out.toString() else null
    }

    /** Splits an identifier into lowercase words at separators and case humps. */
    fun words(name: String): List<String> {
        val out = ArrayList<String>()
        val word = StringBuilder()
        fun cut() { if (word.isNotEmpty()) out += word.toString().lowercase(); word.clear() }
        for (i in name.indices) {
            val c = name[i]
            when {
                c == '_' || c == '-' || c == '.' || c == ' ' -> cut()
                // Cuts before a capital that follows a lowercase letter or digit, or before the
                // last capital of an acronym: "HTTPServer" gives "http", "server".
                c.isUpperCase() && name.getOrNull(i - 1).let { it != null && (it.isLowerCase() || it.isDigit() || (it.isUpperCase() && name.getOrNull(i + 1)?.isLowerCase() == true)) } -> { cut(); word.append(c) }
                else -> word.append(c)
            }
        }
        cut()
        return out
    }

    /** Every surface the word shows up in, and how each one looks once written as `new`. */
    private fun forms(old: String, new: String): List<Pair<String, String>> {
        val o = words(old)
        val n = words(new)
        if (o.isEmpty() || n.isEmpty()) return emptyList()

        val pascal = if (new.first().isUpperCase()) new else n.joinToString("") { cap(it) }
        // As for the old name below, a snake or kebab name is not its own camel form; a one-word old
        // name's camel form is its snake form too, so there the name stays as written.
        val camel = if (new.first().isLowerCase() && ('_' !in new && '-' !in new || o.size == 1)) new else n.first() + n.drop(1).joinToString("") { cap(it) }
        val forms = listOf<Pair<String, String>>(
            (if (old.first().isUpperCase()) old else o.joinToString("") { cap(it) }) to pascal,
            (if (old.first().isLowerCase() && '_' !in old && '-' !in old) old else o.first() + o.drop(1).joinToString("") { cap(it) }) to camel,
            o.joinToString("_") to n.joinToString("_"),
            o.joinToString("_") { it.uppercase() } to n.joinToString("_") { it.uppercase() },
            o.joinToString("-") to n.joinToString("-"),
        )
        // Single-word names repeat across forms. Longest first makes a multi-word form win before
        // a shorter one can match its prefix.
        return forms.distinctBy { it.first }.sortedByDescending { it.first.length }
    }

    /** A form may open at the start, after a separator or other non-alphanumeric, or at a hump. */
    private fun starts(name: String, i: Int, form: String): Boolean {
        if (i == 0) return true
        val before = name[i - 1]
        if (before == '_' || before == '-' || before == '.' || !before.isLetterOrDigit()) return true
        // A lowercase form never starts after a letter, so "search" does not match inside
        // "research".
        return form.first().isUpperCase() && (before.isLowerCase() || before.isDigit())
    }

    /** The word ends where its separator, its plural, or another word's hump, says it does. */
    private fun ends(name: String, i: Int, form: String): Boolean {
        // A plural "s" or "es" may close the word, while the suffix itself is copied unchanged.
        for (tail in listOf("", "s", "es")) {
            if (!name.startsWith(tail, i)) continue
            val followedBy = name.getOrNull(i + tail.length) ?: return true
            if (followedBy == '_' || followedBy == '-' || followedBy == '.' || !followedBy.isLetterOrDigit()) return true
            if (followedBy.isUpperCase() && (form.last().isLowerCase() || form.last().isDigit())) return true
            if (followedBy.isDigit() && tail.isEmpty()) return true
        }
        return false
    }

    private fun cap(s: String) = if (s.isEmpty()) s else s[0].uppercase() + s.substring(1)
}
