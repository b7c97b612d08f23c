package app.timeline

import com.altatix.client.timeline.TimelineResponse
import com.altatix.client.timeline.TimelineTree
import com.altatix.client.timeline.TimelineWeekChanges
import com.altatix.client.timeline.WeekProgress
import com.altatix.client.timeline.WeekSummary
import com.altatix.git.history.GitHistory
import com.altatix.git.history.GitHistoryCache
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible

/**
 * Builds the History timeline for the open folder and summarises a week on demand.
 * Everything version control does is at [AgentContext]; everything the model does is at [WeekSummarizer].
 */
class TimelineService(
    private val projectRoot: ProjectRoot,
    private val indexer: FileIndexer,
    private val model: WeekSummarizer?,
    private val agent: AgentContext,
    private val notifier: ProgressNotifier = ProgressNotifier.new(),
    cacheProvider: CacheProvider? = null,
    settings: SettingsListener? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    /** Built here when not given. */
    historyCache: GitHistoryCache? = null,
    private val lister: PathScanner = PathScanner(),
) : TimelineApi, AutoCloseable {

    /** Runs history builds and week summaries; cancelled on close. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val historyCache = historyCache ?: GitHistoryCache(
        scope,
        agent,
        cache = cacheProvider?.let { BlobHistoryStore(BlobHistoryStore.of(it)) } ?: HistoryStore.create(),
        onBuilt = ::onHistoryBuilt,
    )

    private val summaryStore = WeekSummaryCache(
        cacheProvider?.let { WeekSummaryCache.createCache(it) }?.also { settings?.register(it) },
    )

    /** A parsed history of the open folder's repository and the views built on it. */
    private class TimelineSource(
        val root: String,
        val title: String,
        val head: String?,
        val history: GitHistory,
        val weeks: CommitTimeline,
        val snapshots: CommitSnapshotIndex,
    )

    private val pendingSources = ConcurrentHashMap<String, Deferred<TimelineSource>>()

    private val pendingSummaries = ConcurrentHashMap<String, Deferred<WeekSummary>>()

    /** Weeks being summarised, with the lines read so far or the error that stopped them. */
    private val progressState = MutableStateFlow<List<WeekProgress>>(emptyList())

    override fun getWeekProgressFlow(): StateFlow<List<WeekProgress>> = progressState.asStateFlow()

    /** Hook the history cache calls while it builds a repository's history. */
    private suspend fun onHistoryBuilt(repo: Path, history: GitHistory) = Unit

    /** The folder the History timeline reads, or throws a 404 if none is open. */
    private fun resolveFolder(): Path = projectRoot.folder() ?: throw HttpException(404, "No folder open")

    /**
     * The weeks of the open folder's repository, filtered to the folder
     * when it is only part of one. Builds the history on the first call for a head
     * and reuses it after, dropping older builds of the same folder. Throws 404 when
     * the folder is not in a Git repository.
     */
    private suspend fun resolveHistory(): TimelineSource {
        val path = resolveFolder()
        val root = runInterruptible(Dispatchers.IO) { lister.scan(path).firstOrNull() }
        if (root == null) {
            throw HttpException(404, "The open folder is not in a Git repository.")
        }

        // An empty root means the open folder itself is used as the repository path.
        val repo = if (root.isEmpty()) {
            path
        } else {
            path.resolve(root)
        }
        // When openHead returns null, the head passed to load is null.
        val head = runInterruptible(Dispatchers.IO) {
            agent.openHead(repo)?.use { it.read() }
        }
        val history = historyCache.load(repo, head = head)
            ?: throw HttpException(404, "The open folder is not in a Git repository.")
        val sub = history.under(root)
            ?: throw HttpException(404, "The open folder is not in a Git repository.")
        val key = "$path|$root@${sub.head}"
        // A history key is the folder, the repository path within it and the head, so a new commit
        // yields a new key. Building one also drops every other key for the same folder, which
        // keeps one build per folder. A build that fails drops its own key, so the next call
        // builds again.
        return pendingSources.computeIfAbsent(key) {
            pendingSources.keys.filterTo(mutableListOf()) { other ->
                other.startsWith("$path|") && other != key
            }
                .forEach(pendingSources::remove)
            // The build runs in the service scope, not the caller's, so cancelling one caller's
            // request does not cancel a build that other callers are awaiting.
            scope.async {
                val weeks = CommitTimeline(sub, zone)
                val snapshots = CommitSnapshotIndex(weeks.commits)
                TimelineSource(
                    root.ifEmpty { path.toString() },
                    path.fileName?.toString() ?: path.toString(),
                    sub.head,
                    sub,
                    weeks,
                    snapshots,
                )
            }
        }
            .also { run -> run.invokeOnCompletion { cause -> if (cause != null) pendingSources.remove(key, run) } }
            .await()
    }

    /**
     * Resolves [week] (`yyyy-MM-dd`) to a week of [timeline], snapped to its start
     * the way the timeline buckets it, or throws 400 when it is not a date or 404
     * when nothing was committed that week.
     */
    private fun parseWeek(week: String, timeline: CommitTimeline): LocalDate {
        // Any parse failure, not only a malformed string, becomes a 400.
        val date = runCatching { LocalDate.parse(week) }.getOrNull()
            ?: throw HttpException(400, "A week is given as yyyy-MM-dd.")
        // Any day of a week resolves to the same start, so every day of a week gives the same
        // cache key.
        val weekStart = timeline.startOfWeek(date)
        if (timeline.getCommitIndices(weekStart).isEmpty()) {
            throw HttpException(404, "No commits in the week of $week.")
        }

        return weekStart
    }

    /**
     * The summary-cache key of the week of [source] starting [weekStart], built from
     * the week and the SHAs of the commits its timeline maps to that week.
     */
    private fun weekCacheKey(source: TimelineSource, weekStart: LocalDate): String {
        // The key includes the week's commit SHAs, so once the commits mapped to that week change,
        // the old summary is no longer found.
        val shas = source.weeks.getCommitIndices(weekStart).map { source.weeks.commits[it].sha }
        return WeekSummaryCache.buildKey(weekStart.toString(), shas)
    }

    /**
     * A finished summary for the week of [week], or `null` when it has not been made;
     * with [generate], makes one when it is missing.
     */
    override suspend fun fetchWeekSummary(week: String, generate: Boolean): WeekSummary? {
        val source = resolveHistory()
        val weekStart = parseWeek(week, source.weeks)
        val key = weekCacheKey(source, weekStart)
        val summary = runInterruptible(Dispatchers.IO) { loadWeekSummary(source, key) }

        if (summary != null) {
            return summary
        }

        if (!generate) {
            return null
        }

        val active = model?.takeIf { it.isAvailable() }
            ?: throw HttpException(503, "Set up a model in Settings to have each week summarised.")
        val mapKey = "${source.root}|$key"
        // Concurrent requests for the same week share one summarisation. The key adds the root so
        // equal week keys from different repositories stay apart. The entry goes once its run ends,
        // so a week that failed runs again when asked again.
        return pendingSummaries.computeIfAbsent(mapKey) {
            scope.async { summarizeWeek(source, weekStart, key, active) }
        }
            .also { run -> run.invokeOnCompletion { pendingSummaries.remove(mapKey, run) } }
            .await()
    }

    private suspend fun summarizeWeek(
        source: TimelineSource,
        weekStart: LocalDate,
        key: String,
        model: WeekSummarizer,
    ): WeekSummary {
        val start = weekStart.toString()
        val commits = source.weeks.getCommitIndices(weekStart).map { source.weeks.commits[it] }
        val map = indexer.buildMap()
        val files = projectRoot.listFiles().files.toHashSet()
        // This is the headline of the latest earlier week with commits. It is null for the first
        // week, or when that week has no stored summary.
        val previousHeadline = source.weeks.weekStarts.lastOrNull { it < weekStart }?.let { previous ->
            runInterruptible(Dispatchers.IO) { loadWeekSummary(source, weekCacheKey(source, previous)) }?.headline
        }
        // The end date is six days after the start, giving an inclusive seven-day range.
        val prompt = TimelinePrompts.buildWeekPrompt(
            start,
            weekStart.plusDays(6).toString(),
            commits,
            { map.filesByPath()[it]?.fanIn },
            previousHeadline,
            zone,
        )

        // A new run replaces any earlier entry for the week, such as one left marked with an
        // error, instead of adding a second entry.
        updateProgress { list -> list.filterNot { it.isSameWeek(source.root, start) }.plus(WeekProgress(source.root, start)) }

        val work = notifier.begin(
            Work(
                "timeline-week",
                "Week of $start",
                source.root,
                Link.timeline(),
            ),
        )

        // CancellationException is itself an Exception, so it must be caught first; otherwise a
        // cancelled week would be marked as failed and rethrown as a 502.
        try {
            val summary = model.summarizeWeek(projectRoot, start, prompt, WeekSummaryBuilder(commits, { it in files }), clock()) { read ->
                updateProgress { list ->
                    list.map {
                        if (it.isSameWeek(source.root, start)) {
                            // Only the newest 30 reads are kept: 28 held plus 5 new keeps the last
                            // 30.
                            it.copy(reads = (it.reads + read).takeLast(30))
                        } else {
                            it
                        }
                    }
                }
            }
            runInterruptible(Dispatchers.IO) { storeSummary(source, key, summary) }
            updateProgress { list -> list.filterNot { it.isSameWeek(source.root, start) } }
            work.complete(summary.headline)
            return summary
        } catch (e: CancellationException) {
            // A cancelled week is not a failed one: drop its entry instead of marking it.
            updateProgress { list -> list.filterNot { it.isSameWeek(source.root, start) } }
            work.cancel()
            throw e
        } catch (failure: Exception) {
            // An HttpException's message is shown as it is. Other failures get a generic prefix,
            // with the class name when there is no message.
            val message = (failure as? HttpException)?.message
                ?: "The week could not be summarised: ${failure.message ?: failure::class.simpleName}"
            updateProgress { list ->
                list.map {
                    if (it.isSameWeek(source.root, start)) {
                        it.copy(error = message)
                    } else {
                        it
                    }
                }
            }
            work.fail(message)
            // Failures that are not HTTP errors reach the caller as 502.
            throw (failure as? HttpException) ?: HttpException(502, message)
        }
    }

    private fun loadWeekSummary(source: TimelineSource, key: String): WeekSummary? = summaryStore.getSummary(source.root, key)

    /** Reads a batch of summaries in one go. */
    private fun loadSummaries(source: TimelineSource, keys: Collection<String>): Map<String, WeekSummary> = summaryStore.getSummaries(source.root, keys)

    private fun storeSummary(
        source: TimelineSource,
        key: String,
        summary: WeekSummary,
    ) {
        summaryStore.putSummary(source.root, key, summary)
    }

    /** Applies [transform] to the progress list, retrying until no other update came in between. */
    private fun updateProgress(transform: (List<WeekProgress>) -> List<WeekProgress>) {
        // compareAndSet fails when another update landed since the read. The transform can then
        // run more than once, so it must only derive the new list from its argument.
        while (true) {
            val current = progressState.value
            if (progressState.compareAndSet(current, transform(current))) {
                return
            }
        }
    }

    private fun WeekProgress.isSameWeek(root: String, start: String) = this.root == root && this.start == start

    override suspend fun fetchTimeline(): TimelineResponse {
        val source = resolveHistory()
        val starts = source.weeks.weekStarts
        // All weeks' summaries are read in one batch instead of one read per week.
        val keys = starts.associateWith { weekCacheKey(source, it) }
        val stored = runInterruptible(Dispatchers.IO) { loadSummaries(source, keys.values) }
        // getValue cannot fail here, since every start was given a key above.
        val weeks = starts.map { start -> source.weeks.buildWeek(start, stored[keys.getValue(start)]?.headline) }

        return TimelineResponse(
            source.history.branch,
            source.head,
            source.weeks.commits.size,
            weeks,
            source.title,
        )
    }

    /** The changes of the week of [week] (`yyyy-MM-dd`). */
    override suspend fun fetchWeekChanges(week: String): TimelineWeekChanges {
        val source = resolveHistory()
        val weekStart = parseWeek(week, source.weeks)

        return source.weeks.buildWeekChanges(weekStart)
    }

    override suspend fun fetchTree(index: Int): TimelineTree {
        val source = resolveHistory()
        val commits = source.weeks.commits
        // An index out of range is reported as 404 rather than raising an index error.
        if (index < 0 || index >= commits.size) {
            throw HttpException(404, "No commit $index in this history.")
        }

        return TimelineTree(index, commits[index].sha, source.snapshots.pathsAt(index))
    }

    override fun close() {
        // This cancels pending history builds and summaries, and callers awaiting them receive a
        // cancellation.
        scope.cancel()
    }
}
