package app.timeline

/** One question for [FolderAgent]: its system prompt and input, the tools it may use and for how many rounds. */
class ToolRequest(
    val system: String,
    val prompt: String,
    val maxToolRounds: Int,
    val tools: List<AgentTool>,
    val playbook: String,
)
