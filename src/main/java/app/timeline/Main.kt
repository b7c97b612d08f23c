package app.timeline

import com.altatix.client.Json
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private const val USAGE = "usage: FOLDER timeline | changes WEEK | tree INDEX | summary WEEK | summarize WEEK"

/**
 * The start: builds the real classes on FOLDER, runs one command and prints its result as JSON.
 * Settings come from the environment, as the README lists them.
 */
fun main(args: Array<String>) {
    if (args.size < 2 || (args[1] != "timeline" && args.size < 3)) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    val env = System.getenv()
    val settings = ModelSettings(
        model = env["TIMELINE_MODEL"].orEmpty(),
        url = env["TIMELINE_MODEL_URL"],
        key = env["TIMELINE_MODEL_KEY"],
        thinking = env["TIMELINE_THINKING"].toBoolean(),
        cli = env["TIMELINE_CLI"],
    )
    val cache = Path.of(env["TIMELINE_CACHE"] ?: "${System.getProperty("user.home")}/.cache/timeline")
    val root = ProjectRoot(Path.of(args[0]).toAbsolutePath().normalize())
    val agent = AgentContext()
    val service = TimelineService(
        root,
        FileIndexer(root),
        WeekSummarizer(ModelClient(settings), agent),
        agent,
        cacheProvider = CacheProvider(cache),
    )
    val status = runBlocking(Dispatchers.Default) {
        val progress = if (args[1] == "summarize") launch { printProgress(service) } else null
        try {
            val result: Any? = when (args[1]) {
                "timeline" -> service.fetchTimeline()
                "changes" -> service.fetchWeekChanges(args[2])
                "tree" -> service.fetchTree(args[2].toIntOrNull() ?: -1)
                "summary" -> service.fetchWeekSummary(args[2], false)
                "summarize" -> service.fetchWeekSummary(args[2], true)
                else -> throw HttpException(400, USAGE)
            }
            println(Json.write(result))
            0
        } catch (e: HttpException) {
            System.err.println("${e.status} ${e.message}")
            1
        } finally {
            progress?.cancel()
            service.close()
        }
    }
    exitProcess(status)
}

/** Prints each new read and any error of the weeks being summarised, on standard error. */
private suspend fun printProgress(service: TimelineService) {
    val shown = HashMap<String, List<String>>()
    val failed = HashSet<String>()
    service.getWeekProgressFlow().collect { weeks ->
        for (week in weeks) {
            val key = "${week.root}|${week.start}"
            // A week keeps only its newest 30 reads, so the new ones are what follows the longest
            // run that the reads shown before end with.
            val before = shown[key].orEmpty()
            val overlap = (minOf(before.size, week.reads.size) downTo 0).first { before.takeLast(it) == week.reads.take(it) }
            week.reads.drop(overlap).forEach { System.err.println("read: $it") }
            shown[key] = week.reads
            week.error?.let { if (failed.add(key)) System.err.println("error: $it") }
        }
    }
}
