package app.timeline

import com.altatix.cache.DiskPolicy
import com.altatix.client.Json
import com.altatix.git.history.GitHistory
import java.time.Duration

/** Keeps histories as JSON in [store], so a later run reads a head's history instead of running Git. */
class BlobHistoryStore(private val store: BlobStore) : HistoryStore {

    /** An entry that no longer parses counts as missing and is built again. */
    override fun get(repo: String, head: String): GitHistory? = store.getBlob(repo, head)?.let { bytes ->
        runCatching { Json.mapper.readValue(bytes, GitHistory::class.java) }.getOrNull()
    }

    override fun put(repo: String, head: String, history: GitHistory) {
        store.putBlob(repo, head, Json.write(history).toByteArray())
    }

    companion object {
        /** The "git-histories" store of [provider]. */
        fun of(provider: CacheProvider): BlobStore =
            provider.openStore("git-histories", 1, DiskPolicy(Duration.ofDays(30)))
    }
}
