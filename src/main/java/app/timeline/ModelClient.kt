package app.timeline

import com.altatix.ai.ModelChoice
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import java.time.Duration

/** The model settings the app was given; [cli] is the local agent CLI's command, if one is set up. */
data class ModelSettings(
    val model: String = "",
    val url: String? = null,
    val key: String? = null,
    val thinking: Boolean = false,
    val cli: String? = null,
) {
    /** A model can be called when it and the server that serves it are named. */
    val available: Boolean get() = model.isNotBlank() && !url.isNullOrBlank()
}

/** Calls the set-up model through an OpenAI-compatible chat endpoint. */
class ModelClient(
    val settings: ModelSettings,
    /** Makes the chat model for the settings; a test hands in its own. */
    private val chatModel: (ModelSettings) -> ChatModel = ::openAiModel,
) {
    /** The same client with [choice]'s model and thinking. */
    fun withModel(choice: ModelChoice) =
        ModelClient(settings.copy(model = choice.model, thinking = choice.thinking), chatModel)

    /** Made on the first turn and kept, so a summary's rounds share one HTTP client. */
    private val model by lazy { chatModel(settings) }

    /** One chat turn for the feature [purpose] names. */
    fun chat(purpose: String, request: ChatRequest): ChatResponse = model.chat(request)

    private companion object {
        fun openAiModel(settings: ModelSettings): ChatModel = OpenAiChatModel.builder()
            .baseUrl(settings.url)
            .apiKey(settings.key ?: "none")
            .modelName(settings.model)
            .returnThinking(settings.thinking)
            .timeout(Duration.ofMinutes(5))
            .build()
    }
}
