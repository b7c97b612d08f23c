package app.timeline

/** Wraps one model call of the app; the call's own failures reach the caller as they are. */
object CallGuard {
    suspend fun <T> guard(block: suspend () -> T): T = block()
}
