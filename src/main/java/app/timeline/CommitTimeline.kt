/*
 * Holds a repository's commit history in chronological order and groups commit positions by the
 * Sunday that starts their week in the given zone. Callers take keys from weekStarts and pass them
 * to buildWeek for summaries or to buildWeekChanges for per-file diffs. Every result refers to a
 * commit by its position in commits, so those indices stay valid only against this same list. Both
 * builders read the week's index list from commitsByWeek and then look each commit up by index.
 */
package app.timeline

import com.altatix.client.timeline.TimelineAuthor
import com.altatix.client.timeline.TimelineChange
import com.altatix.client.timeline.TimelineCommit
import com.altatix.client.timeline.TimelineCommitChanges
import com.altatix.client.timeline.TimelineDay
import com.altatix.client.timeline.TimelineWeek
import com.altatix.client.timeline.TimelineWeekChanges
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitHistory

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * In-memory timeline of commits, indexed by week (Sunday-start).
 *
 * Week/day bucketing and all date labels use [zone]. Instants
 * (commit.time: ms epoch) are converted only for that bucketing.
 */
class CommitTimeline(history: GitHistory, private val zone: ZoneId) {
    /**
     * Oldest-first (chronological).
     */
    val commits: List<GitCommit> = history.commits.asReversed().toList()

    /** Commits bucketed by week-start date, ascending. */
    private val commitsByWeek: Map<LocalDate, List<Int>> =
        commits.indices.groupBy { startOfWeek(toZoneDate(commits[it].time)) }.toSortedMap()

    /**
     * Builds a new list from the sorted keys on each access, so week starts come back in ascending
     * order.
     */
    val weekStarts: List<LocalDate> get() = commitsByWeek.keys.toList()

    /**
     * The zone decides the date, so a commit late on Saturday in UTC can fall on Sunday elsewhere
     * and start a new week.
     */
    private fun toZoneDate(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /** Sunday-start week containing [day]. */
    fun startOfWeek(day: LocalDate): LocalDate =
        day.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))

    /**
     * Only week-start dates match a key, so passing a Wednesday returns an empty list rather than
     * that week's commits. Indices come back in ascending order because groupBy keeps the order of
     * commits.indices.
     */
    fun getCommitIndices(day: LocalDate): List<Int> =
        commitsByWeek[day].orEmpty()

    /**
     * An index outside commits throws IndexOutOfBoundsException. filesChanged counts the commit's
     * file entries.
     */
    fun toTimelineCommit(index: Int): TimelineCommit {
        val commit = commits[index]
        return TimelineCommit(
            index = index,
            sha = commit.sha,
            time = commit.time,
            author = commit.author,
            subject = commit.subject,
            filesChanged = commit.files.size,
            added = commit.added,
            removed = commit.removed,
            merge = commit.merge
        )
    }

    /**
     * Both the summary totals and the per-day lists come from the same index list for weekStart.
     */
    fun buildWeek(weekStart: LocalDate, label: String?): TimelineWeek {
        val indices = getCommitIndices(weekStart)
        // Always yields seven days, Sunday through Saturday. A day with no commits still appears,
        // with an empty commit list.
        val days = (0L..6L).map { offset ->
            val day = weekStart.plusDays(offset)
            TimelineDay(
                date = day.toString(),
                commits = indices
                    .filter { toZoneDate(commits[it].time) == day }
                    .map { toTimelineCommit(it) },
            )
        }
        // Top folders drop the file name, so "src/a/B.kt" counts under "src/a" and "README.md"
        // counts under "(root)". Only the three most frequent folders are kept. Authors are
        // ordered by commit count, highest first, with ties broken by name.
        val authors = indices.groupBy { commits[it].author }
            .map { (author, idx) ->
                TimelineAuthor(
                    name = author,
                    commits = idx.size,
                    added = idx.sumOf { commits[it].added },
                    removed = idx.sumOf { commits[it].removed },
                    topFolders = idx
                        .flatMap { i ->
                            commits[i].files.map { file ->
                                file.path.substringBeforeLast('/', "(root)")
                            }
                        }
                        .groupingBy { it }
                        .eachCount()
                        .entries
                        .sortedByDescending { it.value }
                        .take(3)
                        .map { it.key },
                )
            }
            .sortedWith(
                compareByDescending<TimelineAuthor> { it.commits }
                    .thenBy { it.name },
            )
        // hoverStart and hoverEnd are the smallest and largest commit indices in the week. An
        // empty week gives 0 and 0, which matches a week holding only commit 0. filesTouched
        // counts distinct paths, so a file edited by three commits counts once.
        return TimelineWeek(
            weekStart = weekStart.toString(),
            weekEnd = weekStart.plusDays(6).toString(),
            days = days,
            commits = indices.size,
            added = indices.sumOf { commits[it].added },
            removed = indices.sumOf { commits[it].removed },
            authors = authors,
            hoverStart = indices.minOrNull() ?: 0,
            hoverEnd = indices.maxOrNull() ?: 0,
            label = label,
            filesTouched = indices
                .flatMap { i -> commits[i].files.map { it.path } }
                .toSet().size,
        )
    }

    /** Diff payload for a week's commits. */
    fun buildWeekChanges(weekStart: LocalDate): TimelineWeekChanges {
        return TimelineWeekChanges(
            weekStart = weekStart.toString(),
            commits = getCommitIndices(weekStart).map { index ->
                val commit = commits[index]
                // Each file change is copied field by field, including oldPath, in the order of
                // commit.files.
                TimelineCommitChanges(
                    index = index,
                    sha = commit.sha,
                    changes = commit.files.map { change ->
                        TimelineChange(
                            path = change.path,
                            status = change.status,
                            added = change.added,
                            removed = change.removed,
                            oldPath = change.oldPath,
                        )
                    },
                )
            },
        )
    }
}
