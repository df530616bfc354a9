package com.altatix.refactor.rename

/**
 * Whether a file is test code, judged from where and what it is named.
 *
 *  - a path segment `test`/`tests` (with Gradle source-set variants),
 *    a JS `__tests__` folder, or a spec folder
 *  - a name with a `Test`/`Spec`/`IT` token next to the extension, like
 *    `FooTest.kt`, `foo.test.ts`, `Foo_spec.rb` — but not `latest.kt`
 */
object TestPaths {
    private val FOLDERS = setOf(
        "test", "tests", "__tests__", "spec", "specs",
        "androidTest", "testFixtures", "integrationTest", "e2e",
    )

    fun isTest(path: String): Boolean {
        val segments = path.split('/')
        // Only folder segments count here, since the last segment is the file name and is judged
        // below.
        if (segments.dropLast(1).any { it in FOLDERS }) return true
        val file = segments.last()
        val stem = file.substringBefore('.')
        val betweenExt = file.split('.').drop(1).dropLast(1) // `foo.test.ts` -> [test]
        // Matching is case-sensitive, which is what keeps `latest.kt` out while `LatestTest.kt`
        // counts.
        return stem.endsWith("Test") || stem.endsWith("Tests") || stem.endsWith("Spec") || stem.endsWith("IT") ||
            stem.startsWith("test_") || stem.endsWith("_test") || stem.endsWith("_spec") ||
            "test" in betweenExt || "spec" in betweenExt
    }
}
