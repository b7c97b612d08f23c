package com.altatix.git.history

import app.timeline.AgentContext
import app.timeline.HistoryStore
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible

/**
 * The parsed history of each repository at each head: read from [cache] when it was built before,
 * else built once by `git log` however many callers wait for it, in [scope].
 */
class GitHistoryCache(
    private val scope: CoroutineScope,
    private val agent: AgentContext,
    private val cache: HistoryStore,
    /** Called with each history built, before it is cached. */
    private val onBuilt: suspend (Path, GitHistory) -> Unit,
) {
    private val building = ConcurrentHashMap<String, Deferred<GitHistory>>()

    /** The history of [repo] at [head], or null when there is no head (a repository with no commit). */
    suspend fun load(repo: Path, head: String?): GitHistory? {
        if (head == null) return null
        val key = repo.toString()
        cache.get(key, head)?.let { return it }
        val build = building.computeIfAbsent("$key@$head") {
            scope.async {
                val history = runInterruptible { read(repo, head) }
                onBuilt(repo, history)
                cache.put(key, head, history)
                history
            }
        }
        build.invokeOnCompletion { building.remove("$key@$head", build) }
        return build.await()
    }

    /**
     * Runs `git log` in [repo] with raw and numstat output. `--relative -- .` keeps a folder that is
     * only part of a repository to its own files, with paths relative to it.
     */
    private fun read(repo: Path, head: String): GitHistory {
        val branch = agent.git(repo, "rev-parse", "--abbrev-ref", "HEAD").trim()
        val log = agent.git(
            repo, "log", "-M", "--raw", "--numstat", "--format=$RECORD%H$FIELD%P$FIELD%at$FIELD%an$FIELD%s$FIELD%b$FIELD",
            "--relative", head, "--", ".",
        )
        return GitHistory(branch, head, log.split(RECORD).filter { it.isNotBlank() }.map(::parseCommit))
    }

    private fun parseCommit(record: String): GitCommit {
        val (sha, parents, time, author, subject, body, changes) = record.split(FIELD, limit = 7)
        val lines = changes.lines().filter { it.isNotBlank() }
        // Raw and numstat lines list the same files in the same order, so they pair by position.
        val raw = lines.filter { it.startsWith(":") }
        val stats = lines.filterNot { it.startsWith(":") }
        val files = raw.mapIndexed { i, line ->
            val fields = line.substringAfter('\t').split('\t')
            val letter = line.substringBefore('\t').substringAfterLast(' ').first()
            val counts = stats.getOrNull(i)?.split('\t').orEmpty()
            GitFileChange(
                path = fields.last(),
                status = STATUS[letter] ?: "modified",
                added = counts.getOrNull(0)?.toIntOrNull() ?: 0,
                removed = counts.getOrNull(1)?.toIntOrNull() ?: 0,
                oldPath = if (letter == 'R') fields.first() else null,
            )
        }
        return GitCommit(
            sha = sha,
            time = time.toLong() * 1000,
            author = author,
            subject = subject,
            bodyLines = body.trim().lines().count { it.isNotEmpty() },
            merge = parents.split(' ').count { it.isNotEmpty() } > 1,
            added = files.sumOf { it.added },
            removed = files.sumOf { it.removed },
            files = files,
        )
    }

    private operator fun <T> List<T>.component6() = this[5]

    private operator fun <T> List<T>.component7() = this[6]

    private companion object {
        const val RECORD = "\u001e"
        const val FIELD = "\u001f"
        /** A copy is a new file as far as the timeline is concerned; a type change is a modification. */
        val STATUS = mapOf('A' to "added", 'C' to "added", 'M' to "modified", 'D' to "deleted", 'R' to "renamed")
    }
}
