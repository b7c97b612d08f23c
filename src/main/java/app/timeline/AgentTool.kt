package app.timeline

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A read-only tool the agent may call: offered to the model by [name], [description] and [parameters]. */
interface AgentTool {
    val name: String
    val description: String
    val parameters: JsonObjectSchema

    /** Runs the call with the model's [arguments] and returns what the model reads. */
    fun run(arguments: JsonNode): String
}
