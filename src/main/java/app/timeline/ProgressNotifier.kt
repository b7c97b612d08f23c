package app.timeline

import com.altatix.notification.Work

/** Tells the user when background work begins and how it ends, one line each to [out]. */
class ProgressNotifier(private val out: (String) -> Unit) {

    /** One piece of work begun; exactly one of its calls ends it. */
    inner class Task(private val work: Work) {
        fun complete(message: String) = out("done: ${work.title}: $message")

        fun fail(message: String) = out("failed: ${work.title}: $message")

        fun cancel() = out("cancelled: ${work.title}")
    }

    fun begin(work: Work): Task {
        out("begin: ${work.title} (${work.root})")
        return Task(work)
    }

    companion object {
        /** Reports to standard error, beside what the start prints. */
        fun new() = ProgressNotifier { System.err.println(it) }
    }
}
