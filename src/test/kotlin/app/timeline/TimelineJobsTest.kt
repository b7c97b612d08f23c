/*
 * Checks the timeline service against the fixture repository: Sunday weeks with their days and
 * authors, one week's file changes, the tree after a commit, the error status for each kind of bad
 * input, and a repository nested below the open folder. Other tests drive the lower pieces
 * directly: bucketing by time zone, replaying snapshots across blocks, and a history cache that a
 * second instance reads back from disk instead of rebuilding.
 */
package app.timeline

import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitFileChange
import com.altatix.git.history.GitHistory
import com.altatix.git.history.GitHistoryCache
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class TimelineJobsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `timeline lists Sunday weeks with days, commits, authors and top folders`() = runBlocking {
        val timeline = GitFolder.service(GitFolder.create(dir)).use { it.fetchTimeline() }

        assertEquals("main", timeline.branch)
        assertEquals(4, timeline.commits)
        assertEquals(listOf("2026-03-01", "2026-03-08"), timeline.weeks.map { it.weekStart })
        val first = timeline.weeks[0]
        // Days run from Sunday, so index 1 is the day after, which holds only the first commit.
        assertEquals(listOf("Add the parser"), first.days[1].commits.map { it.subject })
        // The second author's commit added one file under docs and one at the top level, which is
        // reported as (root).
        assertEquals(listOf("Alice" to listOf("src"), "Bob" to listOf("docs", "(root)")), first.authors.map { it.name to it.topFolders })
        // No summary has been stored yet, so the week has no label.
        assertNull(first.label)
    }

    @Test
    fun `changes give each commit's file changes, with the rename and the delete`() = runBlocking {
        // A date in the middle of the second week is accepted and resolved to that week's Sunday.
        val changes = GitFolder.service(GitFolder.create(dir)).use { it.fetchWeekChanges("2026-03-11") }

        assertEquals("2026-03-08", changes.weekStart)
        // Commits come oldest first: the rename, then the delete.
        val (rename, drop) = changes.commits
        assertEquals(listOf(Triple("docs/guide.md", "renamed", "docs/notes.md")), rename.changes.map { Triple(it.path, it.status, it.oldPath) })
        assertEquals(listOf("old.txt" to "deleted", "src/Parser.kt" to "modified"), drop.changes.map { it.path to it.status })
        // The first line of Parser.kt changed and a second line was appended, so git counts 2
        // added and 1 removed.
        assertEquals(2 to 1, drop.changes[1].added to drop.changes[1].removed)
    }

    @Test
    fun `tree gives the paths after a commit`() = runBlocking {
        // Index 3 is the last of the four commits in oldest-first order: by then old.txt is gone
        // and notes.md has become guide.md.
        val tree = GitFolder.service(GitFolder.create(dir)).use { it.fetchTree(3) }

        assertEquals(listOf("docs/guide.md", "src/Main.kt", "src/Parser.kt"), tree.paths)
    }

    @Test
    fun `bad weeks, indexes and folders are refused with their status`() = runBlocking {
        val service = GitFolder.service(GitFolder.create(dir.resolve("repo").also(Files::createDirectories)))
        // assertThrows takes a plain lambda, so the suspending call runs inside a nested
        // runBlocking.
        suspend fun status(call: suspend () -> Unit) = assertThrows<HttpException> { runBlocking { call() } }.status

        // A month without its leading zero is a malformed week and gets 400; a well-formed week
        // with no commits gets 404.
        assertEquals(400, status { service.fetchWeekChanges("2026-3-1") })
        assertEquals(404, status { service.fetchWeekChanges("2026-04-01") })
        // Indexes run from 0 to 3, so 4 is past the end.
        assertEquals(404, status { service.fetchTree(4) })
        // A folder with no repository and a missing folder both get 404.
        assertEquals(404, status { GitFolder.service(dir.resolve("plain").also(Files::createDirectories)).fetchTimeline() })
        assertEquals(404, status { GitFolder.service(null).fetchTimeline() })
        service.close()
    }

    @Test
    fun `a folder that holds a repository below it sees its paths from the folder`() = runBlocking {
        GitFolder.create(dir.resolve("repo").also(Files::createDirectories))

        // Index 0 is the first commit, made before docs existed; each path carries the repo/
        // prefix of the nested repository.
        val tree = GitFolder.service(dir).use { it.fetchTree(0) }

        assertEquals(listOf("repo/src/Main.kt", "repo/src/Parser.kt"), tree.paths)
    }

    @Test
    fun `weeks and days are bucketed in the given zone`() {
        // Sunday 02:00 UTC is still Saturday in New York.
        val history = GitHistory("main", "b", listOf(commit("b", "2026-03-08T02:00:00Z"), commit("a", "2026-03-07T12:00:00Z")))

        // The history is newest first, as git log gives it; in UTC, b falls on a Sunday and so
        // opens a second week.
        assertEquals(listOf(LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 8)), CommitTimeline(history, ZoneOffset.UTC).weekStarts)
        val newYork = CommitTimeline(history, ZoneId.of("America/New_York"))
        // In New York both commits fall before that Sunday, so there is a single week.
        assertEquals(listOf(LocalDate.of(2026, 3, 1)), newYork.weekStarts)
        // Day 6 is the Saturday, and its commits come oldest first: a, then b.
        assertEquals(listOf("a", "b"), newYork.buildWeek(LocalDate.of(2026, 3, 1), null).days[6].commits.map { it.sha })
    }

    @Test
    fun `snapshots replay renames and deletes across blocks`() {
        val commits = listOf(
            commit("0", files = listOf(GitFileChange("a", "added", 1, 0), GitFileChange("b", "added", 1, 0))),
            commit("1", files = listOf(GitFileChange("c", "renamed", 0, 0, oldPath = "a"))),
            commit("2", files = listOf(GitFileChange("b", "deleted", 0, 1))),
            commit("3", files = listOf(GitFileChange("a", "renamed", 0, 0, oldPath = "c"))),
        )
        // With blocks of two, commits 2 and 3 lie in the second block, so their paths depend on
        // what the first block left.
        val index = CommitSnapshotIndex(commits, blockSize = 2)

        // Replay: a and b are added; a renamed to c leaves b and c; deleting b leaves c; c renamed
        // back leaves a.
        assertEquals(listOf(listOf("a", "b"), listOf("b", "c"), listOf("c"), listOf("a")), commits.indices.map(index::pathsAt))
    }

    @Test
    fun `a history built once is read back from disk by a second cache`() = runBlocking {
        val repo = GitFolder.create(dir.resolve("repo").also(Files::createDirectories))
        val provider = CacheProvider(dir.resolve("cache"))
        // The head the cache is keyed by, read from the fixture repository.
        val head = AgentContext().openHead(repo)!!.use { it.read() }
        var builds = 0
        // Each call makes a fresh cache and store over the same provider folder, so only the disk
        // links them; the callback counts the builds.
        suspend fun load() = GitHistoryCache(CoroutineScope(Dispatchers.IO), AgentContext(), BlobHistoryStore(BlobHistoryStore.of(provider)), { _, _ -> builds++ })
            .load(repo, head)

        val built = load()
        val read = load()

        // The second load found the history on disk and did not build it again.
        assertEquals(1, builds)
        assertEquals(built, read)
        assertEquals(4, read!!.commits.size)
    }

    /**
     * A commit built by hand: a fixed author, a subject of s followed by the sha, and no line
     * counts; only the sha, time and files vary.
     */
    private fun commit(sha: String, time: String = "2026-03-02T10:00:00Z", files: List<GitFileChange> = emptyList()) =
        GitCommit(sha, Instant.parse(time).toEpochMilli(), "Alice", "s$sha", 0, false, 0, 0, files)
}
