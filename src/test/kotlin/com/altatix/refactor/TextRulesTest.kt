/*
 * Checks the small text rules the refactoring engine leans on: UTF-8 and UTF-16 offset conversion,
 * widening and joining word edits, deriving related names, spotting test paths, file masks, search
 * patterns, rename scopes and per-language name rules. Each test builds its own inputs and
 * compares them with literal expected values, so no state or call order is shared between tests.
 */
package com.altatix.refactor

import com.altatix.refactor.language.LanguageRulesRegistry
import com.altatix.refactor.plan.BaseTexts
import com.altatix.refactor.plan.LineIndex
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.rename.RenameOptions
import com.altatix.refactor.rename.RenameScope
import com.altatix.refactor.rename.ScopeFiles
import com.altatix.refactor.rename.TestPaths
import com.altatix.refactor.rename.related.NameDerivation
import com.altatix.refactor.replace.FileMask
import com.altatix.refactor.replace.QueryPattern
import com.altatix.refactor.replace.ReplaceQuery
import com.altatix.refactor.server.WordEdits
import com.altatix.refactor.syntax.Utf8Offsets
import com.altatix.refactor.target.SymbolTarget
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TextRulesTest {
    @Test
    fun `Utf8Offsets converts both ways across multi-byte characters and surrogate pairs`() {
        val offsets = Utf8Offsets("aé😀b")
        // In "aé😀b", "é" takes two bytes and the emoji four bytes but two chars, so chars 0..5
        // give bytes 0, 1, 3, 3, 7, 8; char 3, inside the surrogate pair, maps back to the emoji's
        // first byte.
        assertEquals(listOf(0, 1, 3, 3, 7, 8), (0..5).map(offsets::byteOf))
        // Going back, a byte inside a character moves forward to the char after it: byte 2, the
        // second byte of "é", gives 2, and bytes 4 to 6 give 4.
        assertEquals(listOf(0, 1, 2, 2, 4, 4, 4, 4, 5), (0..8).map(offsets::charOf))
        assertEquals(5, Utf8Offsets("plain").charOf(5))
    }

    @Test
    fun `WordEdits widens a word edit to its identifier and joins neighbours on one line`() {
        // Each IntRange is read as start to exclusive end, so 5..8 in "x fooBar" covers "Bar"; the
        // joined edits are mapped back to the text they cover.
        fun join(text: String, vararg edits: Pair<IntRange, String>): List<Pair<String, String>> {
            val lines = LineIndex(text)
            return WordEdits.join(text, lines, edits.map { (r, s) -> lines.range(r.first, r.last) to s })
                .map { (range, s) -> text.substring(range.start, range.end) to s }
        }
        assertEquals(listOf("fooBar" to "fooBaz"), join("x fooBar", 5..8 to "Baz"))
        // Two edits inside the one word "ab" merge into a single edit of "ab".
        assertEquals(listOf("ab" to "xy"), join("ab c", 0..1 to "x", 1..2 to "y"))
        assertEquals(listOf("a" to "x", "b" to "y"), join("a.b", 0..1 to "x", 2..3 to "y"))
        assertEquals(listOf("a" to "x", "b" to "y"), join("a\nb", 0..1 to "x", 2..3 to "y"))
        // A replacement that is not itself a word, here "x y", is not widened.
        assertEquals(listOf("a" to "x y"), join("ab", 0..1 to "x y"))
    }

    @Test
    fun `NameDerivation rewrites each form of the old name and leaves other words alone`() {
        assertEquals("LookupBar", NameDerivation.derive("SearchBar", "Search", "Lookup"))
        assertEquals("lookup_result", NameDerivation.derive("search_result", "search", "lookup"))
        // The result keeps the case style of the name being rewritten, whatever style the old and
        // new names are given in: lower-case "search" still rewrites SEARCH_LIMIT, and
        // "lookup_bar" comes out camel case below.
        assertEquals("LOOKUP_LIMIT", NameDerivation.derive("SEARCH_LIMIT", "search", "lookup"))
        assertEquals("lookupResults", NameDerivation.derive("searchResults", "searchResult", "lookupResult"))
        assertEquals("lookupBarHeight", NameDerivation.derive("searchBarHeight", "searchBar", "lookup_bar"))
        // A trailing "s" after the old name is carried over, but "ers" is not, nor is the old name
        // inside a longer word; an unchanged name also gives null.
        assertNull(NameDerivation.derive("searchers", "search", "lookup"))
        assertNull(NameDerivation.derive("research", "search", "lookup"))
        assertNull(NameDerivation.derive("Search", "Search", "Search"))
        // Words split at underscores and at case changes, where a capital run ends before the
        // capital that starts the next word; they come back lower case, with digits kept.
        assertEquals(listOf("http", "server", "v2"), NameDerivation.words("HTTPServer_v2"))
    }

    @Test
    fun `TestPaths tells test code by folder and by name`() {
        // A test folder or a name form (Test suffix, ".test.", "test_" prefix, "_spec") marks a
        // test; "test" merely inside a word, as in latest, contest, testing or Attest, does not.
        val tests = listOf("src/test/Foo.kt", "FooTest.kt", "foo.test.ts", "tests/test_search.py", "test_a.py", "a_spec.rb", "x/__tests__/a.js")
        val production = listOf("latest.kt", "app/contest.py", "testing.py", "src/Attest.kt")
        assertEquals(tests, tests.filter(TestPaths::isTest))
        assertEquals(emptyList<String>(), production.filter(TestPaths::isTest))
    }

    @Test
    fun `FileMask matches names or whole paths, and an exclusion wins`() {
        // Patterns are split at commas and a leading "!" excludes; the lone "!" excludes nothing,
        // as src/a.ts is still kept.
        val mask = FileMask("*.ts, !*.d.ts, !")
        assertEquals(listOf(true, false, false), listOf("src/a.ts", "src/a.d.ts", "a.js").map(mask::keeps))
        // A pattern with a slash is matched against the whole path; "*.ts" above, having none,
        // matched src/a.ts by its name.
        val byPath = FileMask("src/*/*.py")
        assertEquals(listOf(true, false), listOf("src/x/a.py", "lib/x/a.py").map(byPath::keeps))
        assertTrue(FileMask("").keeps("anything.txt") && FileMask("!*.md").keeps("a.py"))
    }

    @Test
    fun `QueryPattern with whole words takes no part of a longer name`() {
        val pattern = QueryPattern.compile(ReplaceQuery("foo|bar", "", regex = true, wholeWords = true))
        val text = "foo (Foo) \$foo foo_1 food xbar bar"
        // The hits are "foo", "Foo" (case is ignored by default) and the last "bar"; "$foo",
        // "foo_1", "food" and "xbar" are each part of a longer name, so "$" counts as a name
        // character here.
        assertEquals(listOf(0, 5, 31), pattern.matcher(text).results().map { it.start() }.toList())
        val cased = QueryPattern.compile(ReplaceQuery("a.b", "", matchCase = true))
        assertEquals(listOf("a.b"), cased.matcher("a.b axb A.B").results().map { it.group() }.toList())
        assertEquals(422, assertThrows<RefactorException> { QueryPattern.compile(ReplaceQuery("(", "", regex = true)) }.status)
    }

    @Test
    fun `ScopeFiles keeps the target and the declaring file whatever the scope`() {
        fun keeps(scope: RenameScope, path: String): Boolean {
            val options = RenameOptions(scope = scope, openFiles = setOf("open.py"))
            val job = RenameJob(Path.of("/w"), SymbolTarget("a.py", "", 0, 0), "a", "b", options, BaseTexts(emptyMap()) { null })
            return ScopeFiles.keeps(path, job, setOf("decl.py"))
        }
        val paths = listOf("a.py", "decl.py", "b.py", "tests/test_b.py", "open.py")
        assertEquals(paths, paths.filter { keeps(RenameScope.PROJECT, it) })
        assertEquals(listOf("a.py", "decl.py", "b.py", "open.py"), paths.filter { keeps(RenameScope.PRODUCTION, it) })
        // TESTS drops open.py, yet the target a.py and the declaring decl.py stay in every scope,
        // down to FILE.
        assertEquals(listOf("a.py", "decl.py", "tests/test_b.py"), paths.filter { keeps(RenameScope.TESTS, it) })
        assertEquals(listOf("a.py", "decl.py", "open.py"), paths.filter { keeps(RenameScope.OPEN_FILES, it) })
        assertEquals(listOf("a.py", "decl.py"), paths.filter { keeps(RenameScope.FILE, it) })
    }

    @Test
    fun `RenameScope is read by its id, and anything else is the project`() {
        assertEquals(RenameScope.OPEN_FILES, RenameScope.of("open"))
        assertEquals(RenameScope.TESTS, RenameScope.of("tests"))
        // Ids are matched as written: upper-case "OPEN" and null both fall back to PROJECT.
        assertEquals(listOf(RenameScope.PROJECT, RenameScope.PROJECT), listOf(RenameScope.of("OPEN"), RenameScope.of(null)))
    }

    @Test
    fun `language rules refuse what the language can't hold and find the name at an offset`() {
        val python = LanguageRulesRegistry.DEFAULT.of("a/b.PY")!!
        val typescript = LanguageRulesRegistry.DEFAULT.of("a.ts")!!
        assertEquals("“class” is a reserved word in Python.", python.refusal("class"))
        assertEquals("A Python name can't hold “-”.", python.refusal("my-name"))
        assertEquals("A Python name can't hold “\$”.", python.refusal("\$el"))
        assertEquals("A Python name can't start with a digit.", python.refusal("1st"))
        assertEquals("A name can't be empty.", python.refusal(""))
        assertEquals("“interface” is a reserved word in TypeScript.", typescript.refusal("interface"))
        assertNull(python.refusal("déjà_vu"))
        assertNull(typescript.refusal("\$el"))
        // nameAt gives the name's start and text; offset 7, just past "foo" at 4..7, still finds
        // it.
        assertEquals(4 to "foo", python.nameAt("val foo = 1", 7))
        assertEquals(4 to "foo", python.nameAt("val foo = 1", 4))
        // Offset 5 is inside the number 12, and offset 2 in "a  b" touches only spaces, so neither
        // gives a name.
        assertNull(python.nameAt("x = 12 ", 5))
        assertNull(python.nameAt("a  b", 2))
        assertTrue(python.dynamic && LanguageRulesRegistry.DEFAULT.of("a.js")!!.dynamic)
        assertFalse(typescript.dynamic)
        assertNull(LanguageRulesRegistry.DEFAULT.of("README"))
    }
}
