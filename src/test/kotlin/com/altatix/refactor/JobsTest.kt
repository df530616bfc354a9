/*
 * Runs every manager job end to end on a temporary folder. editor writes the fixture files, points
 * the shared host at the folder, and builds a manager whose caches go into this test's registry.
 * The tests pass line and column numbers taken from the fixture texts, so editing PYTHON or
 * TYPESCRIPT shifts their positions. Each test checks the returned plan and, when something is
 * applied, the files left on disk.
 */
package com.altatix.refactor

import com.altatix.cache.CacheRegistry
import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameOptionsRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.client.response.RefactorPlanResponse
import com.altatix.codewriter.CodeWriter
import com.altatix.languagehost.LanguageHost
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Each job through DefaultRefactorManager, built as the example builds it, on real language servers. */
class JobsTest {
    /**
     * JUnit gives each test a fresh empty folder, so files written by one test never reach
     * another.
     */
    @TempDir
    lateinit var folder: Path

    private val registry = CacheRegistry()

    private fun editor(files: Map<String, String>): DefaultRefactorManager {
        for ((path, text) in files) {
            // Parent folders such as tests/ and src/ are created before nested fixture paths are
            // written.
            Files.createDirectories(folder.resolve(path).parent)
            Files.writeString(folder.resolve(path), text)
        }
        // The host is shared by all tests, so each test reopens it on its own folder before
        // building the manager.
        host.open(folder)
        return DefaultRefactorManager(host, CodeWriter(host::folder)).also { it.register(registry) }
    }

    private fun read(path: String) = Files.readString(folder.resolve(path))

    private fun rename(
        manager: DefaultRefactorManager, file: String, line: Int, column: Int, name: String,
        options: RenameOptionsRequest? = null, apply: Boolean = false,
    ) = runBlocking { manager.rename(RenameRequest(file, read(file), line, column, name, apply = apply, options = options)) }

    /**
     * Pairs each change in the given group with its file path and new text, in file order.
     */
    private fun RefactorPlanResponse.changes(group: String) = files.flatMap { f -> f.changes.filter { it.group == group }.map { f.path to it.new } }

    @Test
    fun `prepareRename describes the name from the server and the tree`() = runBlocking {
        val manager = editor(PYTHON)
        val prepared = manager.prepareRename(PrepareRenameRequest("router.py", read("router.py"), 6, 9))
        assertEquals("back", prepared.name)
        assertEquals("method", prepared.kind)
        assertEquals("Router.back", prepared.resolvedName)
        assertEquals("Pyright", prepared.server)
        assertEquals(listOf(6, 20), prepared.occurrences.map { it.startLine })
    }

    @Test
    fun `a direct rename is applied at once and undone`() {
        val manager = editor(PYTHON)
        val applied = rename(manager, "router.py", 10, 4, "lookup", apply = true).applied!!
        assertEquals(listOf("app.py", "router.py", "tests/test_search.py"), applied.files.sorted())
        assertTrue("found = lookup(" in read("app.py") && "def lookup(items" in read("router.py"))
        assertTrue(runBlocking { manager.undo(applied.id) }.undone)
        for (path in applied.files) assertEquals(PYTHON[path], read(path))
    }

    @Test
    fun `a rename is previewed with comments and strings, other text files and dynamic references`() {
        val manager = editor(PYTHON)
        val plan = rename(manager, "router.py", 6, 9, "previous", RenameOptionsRequest(comments = true, text = true)).plan
        // Even with apply asked, this rename returns no applied set. router.py still holds the
        // fixture text at the end.
        assertNull(rename(manager, "router.py", 6, 9, "previous", RenameOptionsRequest(comments = true), apply = true).applied)
        assertFalse(plan.direct)
        assertEquals(listOf(1, 17, 18), plan.files.single { it.path == "router.py" }.changes.filter { it.group == "comments" }.map { it.range.startLine })
        assertEquals(listOf("notes.txt" to "previous"), plan.changes("text"))
        assertEquals("    options = dict(previous=router)", plan.files.flatMap { it.changes }.single { it.group == "dynamic" }.after)
        assertEquals(PYTHON["router.py"], read("router.py"))
    }

    @Test
    fun `related renames propose the variable and move the test file named after the function`() {
        val manager = editor(PYTHON)
        val plan = rename(manager, "router.py", 10, 4, "lookup", RenameOptionsRequest(variables = true, tests = true)).plan
        val groups = plan.groups.associate { it.label to it.id }
        assertEquals(setOf("Variable search_result → lookup_result", "Test SearchTest → LookupTest"), groups.keys)
        assertEquals(listOf("router.py" to "lookup_result", "router.py" to "lookup_result"), plan.changes(groups.getValue("Variable search_result → lookup_result")))
        assertEquals("tests/test_lookup.py", plan.moves.single().to)
        val set = runBlocking { manager.apply(plan.id, ApplyPlanRequest()) }
        assertEquals(1, set.moves.size)
        assertTrue("class LookupTest" in read("tests/test_lookup.py"))
        assertFalse(Files.exists(folder.resolve("tests/test_search.py")))
    }

    @Test
    fun `related renames propose the class that implements a TypeScript interface`() {
        val manager = editor(TYPESCRIPT)
        val plan = rename(manager, "src/search.ts", 0, 18, "Lookup", RenameOptionsRequest(inheritors = true)).plan
        val group = plan.groups.single { it.related }
        assertEquals("Inheritor SearchImpl → LookupImpl", group.label)
        assertEquals(setOf("src/main.ts", "src/search.ts"), plan.changes(group.id).map { it.first }.toSet())
        // SearchImpl is renamed where it is declared and where main.ts imports and constructs it.
        assertEquals(setOf("LookupImpl"), plan.changes(group.id).map { it.second }.toSet())
    }

    @Test
    fun `a rename within a scope leaves the files outside it`() {
        val manager = editor(PYTHON)
        val everywhere = rename(manager, "router.py", 10, 4, "lookup").plan.files.map { it.path }
        val production = rename(manager, "router.py", 10, 4, "lookup", RenameOptionsRequest(scope = "production")).plan.files.map { it.path }
        assertEquals(listOf("app.py", "router.py", "tests/test_search.py"), everywhere)
        // The production scope drops the file under tests/ and keeps the order of the rest.
        assertEquals(listOf("app.py", "router.py"), production)
    }

    @Test
    fun `a replace is applied with one change left out`() = runBlocking {
        val manager = editor(PYTHON)
        // $1 brings back the captured name, so r.back( and router.back( gain forward.
        // getattr(router, "back") has no dot before back and isn't matched.
        val plan = manager.replace(ReplaceRequest("(\\w+)\\.back\\(", "$1.forward(", regex = true))
        assertEquals(listOf("r.forward(", "router.forward("), plan.files.flatMap { f -> f.changes.map { it.new } })
        // files[0] is app.py, so excluding its only change leaves router.py's match as the single
        // one applied.
        val set = manager.apply(plan.id, ApplyPlanRequest(excluded = listOf(plan.files[0].changes[0].id)))
        assertEquals("Replaced 1 match in 1 file", set.summary)
        assertEquals(PYTHON["app.py"], read("app.py"))
        assertTrue("return router.forward()" in read("router.py"))
    }

    @Test
    fun `findText finds a quoted query without its quotes`() = runBlocking {
        val manager = editor(PYTHON)
        // The outer quotes are taken off the query. The same text under .cache and node_modules
        // isn't counted.
        val found = manager.findText(FindTextRequest("\"back pops\""))
        assertEquals(1, found.matches)
        assertEquals("router.py", found.files.single().path)
        assertEquals(18, found.files.single().lines.single().line)
        assertTrue(found.note!!.contains("without them"))
        assertEquals(0, manager.findText(FindTextRequest("\"nowhere\"")).matches)
    }

    @Test
    fun `plan gives a kept plan by id`() = runBlocking {
        val manager = editor(PYTHON)
        val kept = manager.replace(ReplaceRequest("search", "lookup"))
        assertEquals(kept, manager.plan(kept.id))
        assertEquals(404, assertThrows<RefactorException> { manager.plan("gone") }.status)
    }

    @Test
    fun `the kept plans are reported and cleared as a cache`() = runBlocking {
        val manager = editor(PYTHON)
        val kept = manager.replace(ReplaceRequest("search", "lookup"))
        // The only report is the plan store's, which holds the one replace plan.
        assertEquals(1, registry.reports().single().entries)
        assertTrue(registry.clear("Refactoring plans"))
        assertEquals(0, registry.reports().single().entries)
        // Clearing the cache removes the kept plan, so asking for it again gives 404.
        assertEquals(404, assertThrows<RefactorException> { manager.plan(kept.id) }.status)
    }

    @Test
    fun `apply refuses an unknown plan, and a plan worked out for another folder`() = runBlocking {
        val manager = editor(PYTHON)
        assertEquals(404, assertThrows<RefactorException> { manager.apply("gone", ApplyPlanRequest()) }.status)
        val kept = manager.replace(ReplaceRequest("search", "lookup"))
        // Reopening the host on tests/ leaves the kept plan worked out for another folder.
        host.open(folder.resolve("tests"))
        assertEquals(409, assertThrows<RefactorException> { manager.apply(kept.id, ApplyPlanRequest()) }.status)
        assertEquals(PYTHON["app.py"], read("app.py"))
    }

    companion object {
        val host = LanguageHost()

        @JvmStatic
        @AfterAll
        fun stop() = host.open(Path.of("/"))

        /**
         * ${'"'} writes a third quote, which a raw string can't hold in a row. trimMargin then
         * strips everything up to each |.
         */
        val PYTHON = mapOf(
            "router.py" to """
                |class Router:
                |    ""${'"'}Routes pages; back goes to the previous page.""${'"'}
                |
                |    def __init__(self):
                |        self.pages = []
                |
                |    def back(self):
                |        return self.pages.pop()
                |
                |
                |def search(items, word):
                |    return [i for i in items if word in i]
                |
                |
                |def run(router: Router):
                |    search_result = search(["a"], "a")
                |    print(search_result)
                |    # back pops the last page
                |    getattr(router, "back")()
                |    options = dict(back=router)
                |    return router.back()
                |""".trimMargin(),
            "app.py" to "from router import Router, search\n\nr = Router()\nr.back()\nfound = search([\"x\"], \"x\")\n",
            "tests/test_search.py" to "from router import search\n\n\nclass SearchTest:\n    def test_it(self):\n        assert search([\"a\"], \"a\") == [\"a\"]\n",
            "notes.txt" to "Press back to return.\n",
            // A walk of the folder leaves out dot folders and node_modules.
            ".cache/log.txt" to "back pops\n",
            "node_modules/x/readme.txt" to "back pops\n",
        )

        val TYPESCRIPT = mapOf(
            "tsconfig.json" to "{ \"compilerOptions\": { \"strict\": true }, \"include\": [\"src\"] }\n",
            "src/search.ts" to "export interface Search {\n  run(query: string): string[];\n}\n\n" +
                "export class SearchImpl implements Search {\n  run(query: string): string[] {\n    return [query];\n  }\n}\n",
            "src/main.ts" to "import { Search, SearchImpl } from \"./search\";\n\nconst s: Search = new SearchImpl();\nconsole.log(s.run(\"a\"));\n",
        )
    }
}
