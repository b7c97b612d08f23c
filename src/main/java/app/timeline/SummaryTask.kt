package app.timeline

/**
 * What the agent is asked to do: its [role], the [skillKey] of the skills it reads with, the
 * [endNudge] sent when it runs out of tool rounds, and the [brief] made from the rounds, the tool
 * names and the playbook.
 */
class SummaryTask(
    val role: String,
    val skillKey: String,
    val endNudge: String,
    val brief: (steps: Int, tools: List<String>, playbook: String) -> String,
)
