package app.timeline

import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The in-process agent: it lets the model read the folder with read-only tools for a bounded
 * number of rounds, then has it answer. [prompts] gives the brief and the last-round nudge.
 */
class FolderAgent(private val client: ModelClient, private val prompts: SummaryTask) {

    /**
     * The model's final text for [request]. Up to `maxToolRounds - 1` rounds may call tools, each
     * call told to [onTool] and run; if the model still asks for tools after them, it is nudged
     * and asked once more without tools, so the last round is always an answer.
     */
    suspend fun ask(request: ToolRequest, onToken: (String) -> Unit, onTool: (ToolRead) -> Unit): String {
        val tools = request.tools.associateBy { it.name }
        val specs = request.tools.map {
            ToolSpecification.builder().name(it.name).description(it.description).parameters(it.parameters).build()
        }
        val brief = prompts.brief(request.maxToolRounds, request.tools.map { it.name }, request.playbook)
        val messages = mutableListOf<ChatMessage>(
            SystemMessage.from("${request.system}\n\n$brief"),
            UserMessage.from(request.prompt),
        )
        repeat(request.maxToolRounds - 1) {
            val reply = turn(messages, specs, onToken)
            if (!reply.hasToolExecutionRequests()) return reply.text().orEmpty()
            messages += reply
            // The calls of one round do not depend on each other, so they run side by side.
            messages += coroutineScope {
                reply.toolExecutionRequests().map { call ->
                    onTool(ToolRead(call.name(), call.arguments()))
                    async(Dispatchers.IO) {
                        val result = runCatching {
                            val tool = tools[call.name()] ?: error("No tool ${call.name()}")
                            tool.run(Json.mapper.readTree(call.arguments().ifBlank { "{}" }))
                        }.getOrElse { "Error: ${it.message}" }
                        ToolExecutionResultMessage.from(call, result)
                    }
                }.awaitAll()
            }
        }
        messages += UserMessage.from(prompts.endNudge)
        return turn(messages, emptyList(), onToken).text().orEmpty()
    }

    private fun turn(messages: List<ChatMessage>, specs: List<ToolSpecification>, onToken: (String) -> Unit): AiMessage {
        val request = ChatRequest.builder().messages(messages)
        if (specs.isNotEmpty()) request.toolSpecifications(specs)
        val reply = client.chat(prompts.role, request.build()).aiMessage()
        reply.text()?.let(onToken)
        return reply
    }
}
