package app.timeline

/** Runs one local CLI session of a feature ([purpose]); the session's result is the block's. */
object CliRunner {
    suspend fun <T> runSession(purpose: String, block: suspend () -> T): T = block()
}
