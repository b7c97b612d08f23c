package app.timeline

import com.altatix.git.history.GitHistory
import java.util.concurrent.ConcurrentHashMap

/** Where built Git histories are kept, by repository and head. */
interface HistoryStore {
    fun get(repo: String, head: String): GitHistory?

    fun put(repo: String, head: String, history: GitHistory)

    companion object {
        /** Histories kept in memory, for as long as the service lives. */
        fun create(): HistoryStore = object : HistoryStore {
            private val histories = ConcurrentHashMap<String, GitHistory>()

            override fun get(repo: String, head: String) = histories["$repo@$head"]

            override fun put(repo: String, head: String, history: GitHistory) {
                histories["$repo@$head"] = history
            }
        }
    }
}
