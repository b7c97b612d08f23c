/*
 * Builds a small Git repository on disk with fixed authors and dates, and connects a timeline
 * service to a folder for the tests. create calls the other helpers in order: write puts a file in
 * place, commit stages everything and records it, and git runs a command and fails on a nonzero
 * exit. service accepts a null folder and collects progress lines into a list the test can read
 * afterwards.
 */
package app.timeline

import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneOffset

/**
 * A Git folder made with the `git` command, dates fixed: two weeks (Sunday start, UTC), two
 * authors, a rename and a delete.
 */
object GitFolder {
    fun create(dir: Path): Path {
        git(dir, "init", "-q", "-b", "main")
        write(dir, "src/Parser.kt", "fun parser() = 1\n")
        write(dir, "src/Main.kt", "uses Parser\n")
        // The first week gets two commits; the second week gets the rename and then the commit
        // that deletes old.txt and grows Parser.kt from one line to two.
        commit(dir, "Alice", "2026-03-02T10:00:00Z", "Add the parser")
        write(dir, "docs/notes.md", "notes\n")
        write(dir, "old.txt", "a\nb\nc\n")
        commit(dir, "Bob", "2026-03-04T10:00:00Z", "Add notes and old file")
        git(dir, "mv", "docs/notes.md", "docs/guide.md")
        commit(dir, "Bob", "2026-03-10T09:00:00Z", "Rename notes to guide")
        git(dir, "rm", "-q", "old.txt")
        write(dir, "src/Parser.kt", "fun parser() = 2\nfun lexer() = 3\n")
        commit(dir, "Alice", "2026-03-12T15:00:00Z", "Drop old file, add lexer")
        return dir
    }

    fun write(dir: Path, path: String, text: String) {
        Files.createDirectories(dir.resolve(path).parent)
        Files.writeString(dir.resolve(path), text)
    }

    fun commit(dir: Path, author: String, date: String, subject: String) {
        // add -A also stages the deletion and the moved file, so the rename and the delete land in
        // their own commits.
        git(dir, "add", "-A")
        // Fixed author and committer names and dates give every run the same commit times, and the
        // environment gives git an identity without any user configuration.
        git(
            dir, "commit", "-q", "--allow-empty-message", "-m", subject,
            env = mapOf(
                "GIT_AUTHOR_NAME" to author, "GIT_AUTHOR_EMAIL" to "$author@example.com", "GIT_AUTHOR_DATE" to date,
                "GIT_COMMITTER_NAME" to author, "GIT_COMMITTER_EMAIL" to "$author@example.com", "GIT_COMMITTER_DATE" to date,
            ),
        )
    }

    fun git(dir: Path, vararg args: String, env: Map<String, String> = emptyMap()): String {
        // Standard error is merged into the output, so git's own message becomes the text of the
        // check failure.
        val builder = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true)
        builder.environment().putAll(env)
        val process = builder.start()
        // The output is read to the end before waitFor, so a full pipe cannot stall the child
        // process; callers trim it because it keeps git's trailing newline.
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
        return out
    }

    /** The service as the start joins it, in UTC, reporting to [lines]. */
    fun service(
        dir: Path?,
        model: WeekSummarizer? = null,
        cache: CacheProvider? = null,
        lines: MutableList<String> = mutableListOf(),
    ): TimelineService {
        val root = ProjectRoot(dir)
        // Progress may arrive from other threads, so lines is appended under its own lock; UTC
        // puts each fixed date in the week that the tests expect.
        return TimelineService(
            root, FileIndexer(root), model, AgentContext(), ProgressNotifier { synchronized(lines) { lines += it } },
            cache, zone = ZoneOffset.UTC,
        )
    }
}
