package app.timeline

/** What a local CLI session is asked for: the system prompt it runs with, and how its reply is read. */
interface Prompt<T> {
    /** The feature that asks, as the CLI session names it. */
    val purpose: String

    /** A model for this prompt alone; null takes the settings' model. */
    val modelOverride: String?

    fun buildPrompt(): String

    /** Turns what the CLI said into the caller's result. */
    fun passThrough(s: String): T
}
