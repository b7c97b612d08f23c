package com.altatix.workspace

import app.timeline.ProjectRoot
import java.nio.file.Files
import java.nio.file.Path

/** Finds the test files of a folder that name a piece of code. */
class TestFinder(private val root: Path) {
    /** Relative paths of the test files under the folder whose text holds [name], sorted. */
    fun find(name: String): List<String> = ProjectRoot(root).listFiles().files
        .filter(::isTest)
        .filter { path -> runCatching { Files.readString(root.resolve(path)).contains(name) }.getOrDefault(false) }

    /** A file in a test folder, or named as a test (`FooTest.kt`, `foo_test.go`, `foo.spec.ts`). */
    private fun isTest(path: String): Boolean {
        val folders = path.split('/').dropLast(1)
        val name = path.substringAfterLast('/')
        return folders.any { it in TEST_FOLDERS } || TEST_NAME.containsMatchIn(name)
    }

    private companion object {
        val TEST_FOLDERS = setOf("test", "tests", "__tests__", "spec")
        val TEST_NAME = Regex("(Test|Tests|_test|\\.test|\\.spec|^test_)")
    }
}
