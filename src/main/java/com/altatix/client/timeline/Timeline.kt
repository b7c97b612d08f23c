package com.altatix.client.timeline

/**
 * The payloads of the History timeline, as the client reads them. Field names are the JSON
 * names, so a stored summary reads back as it was written.
 */
data class TimelineResponse(
    val branch: String,
    val head: String?,
    val commits: Int,
    val weeks: List<TimelineWeek>,
    val title: String,
)

/** One Sunday-start week; [label] is the headline of its stored summary, if any. */
data class TimelineWeek(
    val weekStart: String,
    val weekEnd: String,
    val days: List<TimelineDay>,
    val commits: Int,
    val added: Int,
    val removed: Int,
    val authors: List<TimelineAuthor>,
    val hoverStart: Int,
    val hoverEnd: Int,
    val label: String?,
    val filesTouched: Int,
)

data class TimelineDay(val date: String, val commits: List<TimelineCommit>)

/** [index] is the commit's position in the oldest-first history, as `fetchTree` takes it. */
data class TimelineCommit(
    val index: Int,
    val sha: String,
    val time: Long,
    val author: String,
    val subject: String,
    val filesChanged: Int,
    val added: Int,
    val removed: Int,
    val merge: Boolean,
)

data class TimelineAuthor(
    val name: String,
    val commits: Int,
    val added: Int,
    val removed: Int,
    val topFolders: List<String>,
)

data class TimelineWeekChanges(val weekStart: String, val commits: List<TimelineCommitChanges>)

data class TimelineCommitChanges(val index: Int, val sha: String, val changes: List<TimelineChange>)

/** [status] is one of `added`, `modified`, `deleted`, `renamed`; [oldPath] is set for a rename. */
data class TimelineChange(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val oldPath: String?,
)

/** The paths present after commit [index]. */
data class TimelineTree(val index: Int, val sha: String, val paths: List<String>)

/** A week being summarised in [root]: what it has read so far, or the [error] that stopped it. */
data class WeekProgress(
    val root: String,
    val start: String,
    val reads: List<String> = emptyList(),
    val error: String? = null,
)

/** A week's summary as stored and shown. */
data class WeekSummary(
    val week: String,
    val headline: String,
    val story: String,
    val product: List<SummaryPoint>,
    val engineering: List<SummaryPoint>,
    val decisions: List<SummaryPoint>,
    val concepts: List<SummaryPoint>,
    val impact: List<SummaryPoint>,
    val risks: List<SummaryPoint>,
    val people: List<WeekPerson>,
    val readNext: List<ReadNext>,
    val generatedBy: String,
    val generatedAt: Long,
    val notes: List<String>,
)

/* The three below are parsed from the model's JSON too, so a field it leaves out reads as empty. */

data class SummaryPoint(
    val title: String = "",
    val why: String = "",
    val shas: List<String> = emptyList(),
    val files: List<String> = emptyList(),
)

data class WeekPerson(val name: String = "", val about: String = "")

data class ReadNext(val path: String = "", val why: String = "")
