/*
 * Runs the week summary path against the fixture repository, with chat models whose replies each
 * test scripts, or a small shell script run as the local CLI. The scripted replies branch on what
 * each request carries, a tool result or an empty tool list, to tell which turn they answer. The
 * tests cover the stored summary and its label, one repair turn, 502 and 503 failures, a retry
 * after failure, cancellation on close, citation filtering, JSON extraction, the tools' limits and
 * the end nudge.
 */
package app.timeline

import com.altatix.ai.ModelJson
import com.altatix.client.Json
import com.altatix.client.timeline.ReadNext
import com.altatix.client.timeline.SummaryPoint
import com.altatix.client.timeline.WeekPerson
import com.altatix.git.history.GitCommit
import com.altatix.git.history.GitFileChange
import com.altatix.timeline.agent.SummaryDraft
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class WeekSummaryTest {
    @TempDir
    lateinit var dir: Path

    /** A chat model whose replies the test writes from each request it is sent. */
    private class ScriptedModel(private val reply: (ChatRequest) -> AiMessage) : ChatModel {
        /**
         * Every request is kept, so tests can count turns and read what the model was sent.
         */
        val requests = mutableListOf<ChatRequest>()

        override fun doChat(request: ChatRequest): ChatResponse {
            requests += request
            return ChatResponse.builder().aiMessage(reply(request)).build()
        }
    }

    /**
     * The trailing lambda supplies the scripted model; a non-null cli is the path of a script to
     * run instead.
     */
    private fun summarizer(model: ChatModel, cli: String? = null) =
        WeekSummarizer(ModelClient(ModelSettings("scripted", "http://127.0.0.1:1/v1", cli = cli)) { model }, AgentContext())

    /**
     * A reply as JSON with one engineering point citing sha and src/Parser.kt, one person and one
     * file to read next; a blank headline makes a reply that the summarizer refuses.
     */
    private fun draft(sha: String, headline: String = "Notes become a guide") = Json.write(
        SummaryDraft(
            headline = headline,
            story = "The notes were renamed and the parser gained a lexer.",
            engineering = listOf(SummaryPoint("Lexer", "The parser reads tokens now.", listOf(sha), listOf("src/Parser.kt"))),
            people = listOf(WeekPerson("Bob", "the docs")),
            readNext = listOf(ReadNext("docs/guide.md", "where the notes went")),
        ),
    )

    private fun toolCall(sha: String) =
        AiMessage.from(ToolExecutionRequest.builder().id("1").name("git_show").arguments("{\"sha\":\"$sha\"}").build())

    /**
     * Stays null until a tool has run, which is how the scripted replies tell the first turn from
     * the next one.
     */
    private fun ChatRequest.toolResult() = messages().filterIsInstance<ToolExecutionResultMessage>().firstOrNull()?.text()

    @Test
    fun `summarize reads the week through a tool, then stores the model's summary`() = runBlocking {
        GitFolder.create(dir)
        val sha = GitFolder.git(dir, "rev-parse", "HEAD~1").trim()
        // Turn one calls git_show on the rename commit; turn two, which holds the result, answers
        // with the draft inside a json fence.
        val model = ScriptedModel { request -> if (request.toolResult() == null) toolCall(sha) else AiMessage.from("```json\n${draft(sha)}\n```") }
        val lines = mutableListOf<String>()
        GitFolder.service(dir, summarizer(model), lines = lines).use { service ->
            val summary = service.fetchWeekSummary("2026-03-10", true)!!

            assertEquals("Notes become a guide", summary.headline)
            assertEquals(listOf(sha), summary.engineering.single().shas)
            assertTrue(model.requests[1].toolResult()!!.contains("Rename notes to guide"))
            // Asked from the week's Sunday with false, the service returns the summary stored by
            // the run above, which was started from a mid-week date.
            assertEquals(summary, service.fetchWeekSummary("2026-03-08", false))
            // The stored headline becomes the second week's label; the first week has none.
            assertEquals(listOf(null, "Notes become a guide"), service.fetchTimeline().weeks.map { it.label })
            assertEquals(listOf("begin: Week of 2026-03-08 ($dir)", "done: Week of 2026-03-08: Notes become a guide"), lines)
        }
    }

    @Test
    fun `an unusable first reply gets one repair turn without tools`() = runBlocking {
        GitFolder.create(dir)
        val sha = GitFolder.git(dir, "rev-parse", "HEAD").trim()
        // A request that offers tools gets prose; only a request without tools gets the draft.
        val model = ScriptedModel { request -> AiMessage.from(if (request.toolSpecifications().isEmpty()) draft(sha) else "I could not decide.") }

        val summary = GitFolder.service(dir, summarizer(model)).use { it.fetchWeekSummary("2026-03-08", true)!! }

        assertEquals("Notes become a guide", summary.headline)
        // The second request is the repair turn: it offers no tools, and its last user message
        // opens with the repair prompt.
        assertTrue((model.requests[1].messages().last() as UserMessage).singleText().startsWith("Timeline week repair"))
    }

    @Test
    fun `two unusable replies are a 502, and the week's progress keeps its reads and the error`() = runBlocking {
        GitFolder.create(dir)
        val sha = GitFolder.git(dir, "rev-parse", "HEAD").trim()
        // Turn one calls git_show, turn two gives a blank headline, and the repair turn without
        // tools gives the same, so both chances are spent.
        val model = ScriptedModel { request -> if (request.toolSpecifications().isNotEmpty() && request.toolResult() == null) toolCall(sha) else AiMessage.from(draft(sha, headline = " ")) }

        GitFolder.service(dir, summarizer(model)).use { service ->
            val failure = assertThrows<HttpException> { runBlocking { service.fetchWeekSummary("2026-03-08", true) } }

            assertEquals(502, failure.status)
            val week = service.getWeekProgressFlow().value.single()
            // The read is logged with the first eight characters of the sha.
            assertEquals(listOf("Reading commit ${sha.take(8)}"), week.reads)
            // The progress entry outlives the failure and carries the exception's message.
            assertEquals(failure.message, week.error)
        }
    }

    @Test
    fun `summarize without a model set up is a 503`() = runBlocking {
        GitFolder.create(dir)
        // Default settings name no model.
        val unset = WeekSummarizer(ModelClient(ModelSettings()), AgentContext())

        val failure = assertThrows<HttpException> { runBlocking { GitFolder.service(dir, unset).use { it.fetchWeekSummary("2026-03-08", true) } } }

        assertEquals(503, failure.status)
    }

    @Test
    fun `a week whose run failed runs again when asked again`() = runBlocking {
        GitFolder.create(dir)
        val sha = GitFolder.git(dir, "rev-parse", "HEAD").trim()
        var calls = 0
        // The first model call throws, as a dropped connection would; every later call returns the
        // draft.
        val model = ScriptedModel { if (calls++ == 0) error("connection reset") else AiMessage.from(draft(sha)) }

        GitFolder.service(dir, summarizer(model)).use { service ->
            assertEquals(502, assertThrows<HttpException> { runBlocking { service.fetchWeekSummary("2026-03-08", true) } }.status)
            // The failed run was not kept, so asking again runs the model once more and succeeds.
            assertEquals("Notes become a guide", service.fetchWeekSummary("2026-03-08", true)!!.headline)
            // The success clears the progress entry that the failed run left.
            assertEquals(emptyList<Any>(), service.getWeekProgressFlow().value)
        }
    }

    @Test
    fun `close cancels a running summary`() = runBlocking {
        GitFolder.create(dir)
        val sha = GitFolder.git(dir, "rev-parse", "HEAD").trim()
        // called tells the test that the model has been reached; release keeps the model's thread
        // blocked until the service is closed.
        val called = CountDownLatch(1)
        val release = CountDownLatch(1)
        val model = ScriptedModel { called.countDown(); release.await(); AiMessage.from(draft(sha)) }
        val lines = mutableListOf<String>()
        val service = GitFolder.service(dir, summarizer(model), lines = lines)
        val run = async(Dispatchers.IO) { runCatching { service.fetchWeekSummary("2026-03-08", true) } }
        called.await()

        // The service is closed while the model is still blocked, so the draft can only come back
        // after cancellation has begun.
        service.close()
        release.countDown()

        assertTrue(run.await().exceptionOrNull() is CancellationException)
        assertEquals("cancelled: Week of 2026-03-08", lines.last())
    }

    @Test
    fun `citations the week lacks are dropped with notes`() {
        // The week's only commit has sha abcdef1234 and deleted gone.txt; the lambda accepts only
        // here.txt.
        val commit = GitCommit("abcdef1234", 0, "Alice", "Add", 0, false, 1, 0, listOf(GitFileChange("gone.txt", "deleted", 0, 1)))
        val builder = WeekSummaryBuilder(listOf(commit)) { it == "here.txt" }
        val draft = SummaryDraft(
            headline = "h",
            story = "s",
            product = listOf(
                SummaryPoint("Made up", "", listOf("0000000"), listOf("nowhere.txt")),
                SummaryPoint("Half right", "", listOf("abcdef1", "abc"), listOf("/gone.txt")),
            ),
            people = listOf(WeekPerson("Alice", "a"), WeekPerson("Mallory", "m")),
            readNext = listOf(ReadNext("gone.txt", "old"), ReadNext("/here.txt", "new")),
        )

        // Made up cites no commit or file of the week and is dropped whole; Half right keeps
        // abcdef1 widened to the full sha, and /gone.txt without its slash, a file the week
        // touched; abc is not kept.
        val summary = builder.buildSummary("2026-03-01", draft, "m", 0)

        assertEquals(listOf(SummaryPoint("Half right", "", listOf("abcdef1234"), listOf("gone.txt"))), summary.product)
        // Only the person who has a commit in the week remains.
        assertEquals(listOf("Alice"), summary.people.map { it.name })
        // The lambda refuses gone.txt; /here.txt is accepted and loses its leading slash.
        assertEquals(listOf("here.txt"), summary.readNext.map { it.path })
        assertEquals(4, summary.notes.size)
        assertTrue(summary.notes.any { it.startsWith("\"Half right\" (product) cited 1 commit or file ") })
    }

    @Test
    fun `the JSON of a reply is found among prose and fences`() {
        // The fence and the prose around it are skipped, and the braces inside the string do not
        // end the object.
        assertEquals("{\"headline\": \"a {b}\"}", ModelJson.extractJson("Here it is:\n```json\n{\"headline\": \"a {b}\"}\n```\nDone."))
        // An object that never closes gives null.
        assertEquals(null, ModelJson.extractJson("No JSON {here"))
    }

    @Test
    fun `the tools read inside the folder only, and take no option for a sha`() {
        GitFolder.create(dir)
        // Tools are looked up by name and run with their arguments parsed as JSON.
        val tools = WeekSummarizer.toolsFor(ProjectRoot(dir), AgentContext()).associateBy { it.name }
        fun run(tool: String, arguments: String) = tools.getValue(tool).run(Json.mapper.readTree(arguments))

        // Each match comes back as path, line number and line text.
        assertEquals("src/Parser.kt:2:fun lexer() = 3\n", run("search_code", "{\"query\": \"lexer\"}"))
        val rename = GitFolder.git(dir, "rev-parse", "HEAD~1").trim()
        assertTrue(run("git_show", "{\"sha\": \"$rename\"}").contains("rename from docs/notes.md"))
        assertThrows<IllegalArgumentException> { run("read_code", "{\"path\": \"../outside.txt\"}") }
        // A sha that starts with dashes, which git would read as an option, is refused.
        assertThrows<IllegalArgumentException> { run("git_show", "{\"sha\": \"--output=x\"}") }
    }

    @Test
    fun `the tool loop ends with a nudged turn without tools`() = runBlocking {
        GitFolder.create(dir)
        val sha = GitFolder.git(dir, "rev-parse", "HEAD").trim()
        // Every request that offers tools gets a tool call, so the model only answers done when it
        // is sent a request without tools.
        val model = ScriptedModel { request -> if (request.toolSpecifications().isEmpty()) AiMessage.from("done") else toolCall(sha) }
        val root = ProjectRoot(dir)
        val request = ToolRequest("system", "the week", 3, WeekSummarizer.toolsFor(root, AgentContext()), "")

        // With 3 in the request, the model sees exactly three requests; the last one has no tools
        // and ends with the summarizer's end nudge.
        val answer = FolderAgent(ModelClient(ModelSettings("m", "u")) { model }, TimelinePrompts.summarizer).ask(request, {}, {})

        assertEquals("done", answer)
        assertEquals(3, model.requests.size)
        assertEquals(TimelinePrompts.summarizer.endNudge, (model.requests.last().messages().last() as UserMessage).singleText())
    }

    @Test
    fun `summarize runs the local CLI when one is set up, and shows its reads`() = runBlocking {
        val repo = GitFolder.create(dir.resolve("repo").also(Files::createDirectories))
        val sha = GitFolder.git(repo, "rev-parse", "HEAD").trim()
        val said = Json.write(ReadEvent("said", draft(sha)))
        // The script discards its input, prints one read event and then the said event; the quoted
        // EOF stops the shell from expanding anything in the JSON.
        val cli = script("ok", "cat > /dev/null\necho '{\"kind\":\"read\",\"text\":\"git show abc\"}'\ncat <<'EOF'\n$said\nEOF\n")
        val model = ScriptedModel { error("the model is not called when a CLI is set up") }

        val summary = GitFolder.service(repo, summarizer(model, cli.toString())).use { it.fetchWeekSummary("2026-03-08", true)!! }

        assertEquals("Notes become a guide", summary.headline)
        // The chat model throws if called, and no request reached it.
        assertEquals(0, model.requests.size)
    }

    @Test
    fun `a failing CLI is a 502 with what it said on standard error`() = runBlocking {
        val repo = GitFolder.create(dir.resolve("repo").also(Files::createDirectories))
        // The script prints a read and some prose, writes to standard error, then exits with
        // status 3.
        val cli = script("bad", "echo '{\"kind\":\"read\",\"text\":\"git show abc\"}'\necho '{\"kind\":\"said\",\"text\":\"hm\"}'\necho 'no session' >&2\nexit 3\n")

        GitFolder.service(repo, summarizer(ScriptedModel { error("unused") }, cli.toString())).use { service ->
            val failure = assertThrows<HttpException> { runBlocking { service.fetchWeekSummary("2026-03-08", true) } }

            assertEquals(502, failure.status)
            // The 502 message carries what the CLI wrote to standard error.
            assertTrue(failure.message!!.contains("no session"))
            // The read printed before the failure stays in the week's progress.
            assertEquals(listOf("git show abc"), service.getWeekProgressFlow().value.single().reads)
        }
    }

    private fun script(name: String, body: String): Path {
        val file = dir.resolve(name)
        // The shebang and the executable bit let the path run directly under /bin/sh.
        Files.writeString(file, "#!/bin/sh\n$body")
        file.toFile().setExecutable(true)
        return file
    }
}
