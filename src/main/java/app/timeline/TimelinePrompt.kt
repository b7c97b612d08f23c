/*
 * Builds the timeline prompt from the shared system prompt plus an instruction to inspect commits
 * with read-only git tools and return only JSON.
 */
package app.timeline

class TimelinePrompt : Prompt<String> {
    override val purpose = "timeline"
    override val modelOverride: String? = null
    override fun buildPrompt(): String =
        "${TimelinePrompts.systemPrompt}\n\n" +
            "Use your native read-only file, search, and git tools " +
            "(`git show`, `git log`, `git blame`) to inspect commits as needed, " +
            "then return only the requested JSON object."

    /**
     * Identity mapping that returns the input string unchanged.
     */
    override fun passThrough(s: String) = s
}
