package app.timeline

import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelJson
import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import com.altatix.client.timeline.WeekSummary
import com.altatix.timeline.agent.SummaryDraft
import com.altatix.workspace.TestFinder

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

class WeekSummarizer(
    private val client: ModelClient,
    context: AgentContext,
    /**
     * Builds the agent's tool set for a resolved project root.
     */
    private val toolsProvider: (ProjectRoot) -> List<AgentTool> = { root -> toolsFor(root, context) },
    /** Maximum number of tool-call rounds for the agent. */
    private val maxToolRounds: Int = 8,
) {
    /** Whether the configured model is available. */
    fun isAvailable(): Boolean = client.settings.available

    /** The configured model's id. */
    fun getModelName(): String = client.settings.model

    /**
     * Summarizes one week, emitting progress text; throws [HttpException]
     * when the model's reply is still unusable after one repair turn.
     */
    internal suspend fun summarizeWeek(
        root: ProjectRoot,
        weekId: String,
        prompt: String,
        builder: WeekSummaryBuilder,
        generatedAt: Long,
        onProgress: (String) -> Unit,
    ): WeekSummary = CallGuard.guard {
        // The local CLI session is preferred when it is available; otherwise an in-process agent
        // explores the project with this class's own tools.
        val cli = CliSession(client, root.path())
        val reply = if (cli.available()) {
            CliRunner.runSession("timeline") {
                cli.ask(TimelinePrompt(), prompt, onRead = { read ->
                    if (read.kind != "said") onProgress(read.text)
                }).text
            }
        } else {
            val agent = FolderAgent(
                client,
                prompts = TimelinePrompts.summarizer
            )
            FileExplorer.explore(root.path(), onProgress = { read ->
                if (read.kind != "said") onProgress(read.text)
            }) {
                val request = ToolRequest(
                    system = TimelinePrompts.systemPrompt,
                    prompt = prompt,
                    maxToolRounds = maxToolRounds,
                    tools = toolsProvider(root),
                    playbook = SkillCatalog.playbookText()
                )
                agent.ask(
                    request = request, onToken = { }, onTool = {
                        onProgress(ToolSupport.describeCall(it))
                    }
                )
            }
        }
        val draft = ToolSupport.parseDraft(reply)
        val problem = builder.validateDraft(draft)
        // A null problem means the draft passed validation, so the first reply is used without a
        // repair turn.
        if (problem == null) {
            return@guard builder.buildSummary(weekId, draft!!, getModelName(), generatedAt)
        }

        // One repair turn: ask the model to rewrite the summary.
        val repairReply = requestText(
            TimelinePrompts.systemPrompt,
            TimelinePrompts.buildRepairPrompt(prompt, reply, problem)
        )
        // The repair reply goes through the same parse and validation as the first, and a second
        // failure surfaces as a 502.
        val repaired = ToolSupport.parseDraft(repairReply)
        val repairProblem = builder.validateDraft(repaired)
        if (repairProblem != null) {
            throw HttpException(
                502,
                "The model did not write a usable summary of this week, even when asked again: $repairProblem"
            )
        }
        builder.buildSummary(weekId, repaired!!, getModelName(), generatedAt)
    }

    /**
     * One tool-less completion turn.
     */
    private suspend fun requestText(system: String, user: String): String {
        val request =
            ChatRequest.builder().messages(SystemMessage.from(system), UserMessage.from(user)).build()
        // The repair turn keeps the configured model and thinking setting but offers no tools.
        val modelClient = client.withModel(
            ModelChoice(client.settings.model,client.settings.thinking)
        )
        val response =
            modelClient.chat("timeline", request)
        // A reply with no text becomes an empty string, so parsing sees an empty reply rather than
        // null.
        return response.aiMessage().text() ?: ""
    }

    companion object ToolSupport {
        /** The agent's toolbox, reading code and history under [root]. */
        fun toolsFor(root: ProjectRoot, context: AgentContext): List<AgentTool> {
            // The file and search tools get this bound reference and read the path when they call
            // it, not a fixed value.
            val dir = root::path
            val tools = listOf(
                FileReadTool(context, dir),
                CodeSearchTool(context, dir),
                GitLogTool(context, dir),
                GitShowTool(root),
                GitBlameTool(root),
                GitHistoryTool(root),
                TestFinderTool(TestFinder(root.path())),
            )
            // Only tools whose names the skill catalog lists are offered, in the order above.
            val names = SkillCatalog.toolNames()
            return tools.filter { it.name in names }
        }

        /**
         * Parses a summary draft out of the model's reply. Returns null for an
         * oversized or malformed reply.
         */
        fun parseDraft(raw: String): SummaryDraft? {
            // Cheap safety valve: a draft is a short recap, so an oversized reply is rejected.
            if (raw.toByteArray(Charsets.UTF_8).size > 512_000) return null
            // Any extraction or mapping failure yields null, so the caller's validation and repair
            // path handles it.
            val payload = ModelJson.extractJson(raw) ?: return null
            return try {
                Json.mapper.readValue(payload, SummaryDraft::class.java)
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * A human line describing one tool call, shown to the user as it happens.
         */
        fun describeCall(call: ToolRead): String {
            val args = try {
                val root = Json.mapper.readTree(call.arguments)
                // String values appear unquoted, and other values as JSON text, in the arguments'
                // field order.
                root.properties().map { field ->
                    val value = field.value
                    if (value.isString) value.asString() else value.toString()
                }
            } catch (_: Throwable) {
                // Unreadable arguments leave just the verb.
                emptyList()
            }
            val verb = when (call.tool) {
                "read_code" -> "Reading"
                "search_code" -> "Searching"
                "git_log" -> "Reading the commits of"
                "git_show" -> "Reading commit"
                "git_history" -> "Reading who wrote"
                "find_references" -> "Finding who uses"
                "find_tests" -> "Finding tests for"
                else -> call.tool
            }
            // 40-character arguments (commit ids) render short, like git does.
            val shortened = args.joinToString(" ") { shortenHash(it) }
            // The trim drops the trailing space when there are no arguments.
            return "$verb $shortened".trim()
        }

        /**
         * Any 40-character argument is cut to its first 8 characters, whether or not it is a hash.
         */
        private fun shortenHash(s: String): String =
            if (s.length == 40) s.take(8) else s
    }
}
