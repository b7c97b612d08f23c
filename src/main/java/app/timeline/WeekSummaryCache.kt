package app.timeline

import com.altatix.cache.DiskPolicy
import com.altatix.client.Json
import com.altatix.client.timeline.WeekSummary
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches [WeekSummary] values per root and week id. Summaries are written as JSON to the
 * [BlobStore] when one is given and kept in memory otherwise; reads fall back to the in-memory
 * entries when the store has no readable entry.
 */
public class WeekSummaryCache(
    private val store: BlobStore?
) {
    private val memory: ConcurrentHashMap<String, WeekSummary> = ConcurrentHashMap()

    public fun getSummary(root: String, weekId: String): WeekSummary? {
        val cachedBytes = this.store?.getBlob(root, weekId)
        if (cachedBytes != null) {
            // Bytes that fail to parse count as a miss and fall through to memory.
            val parsed = runCatching { Json.mapper.readValue(cachedBytes.toString(Charsets.UTF_8), WeekSummary::class.java) }
                .getOrNull()
            if (parsed != null) {
                return parsed
            }
        }
        return this.memory[root + "|" + weekId]
    }

    public fun getSummaries(root: String, weekIds: Collection<String>): Map<String, WeekSummary> {
        // Entries that fail to parse are dropped, so missing ids are absent rather than null.
        val persisted = this.store?.getBlobs(root, weekIds)
            ?.mapNotNull { (id, bytes) ->
                runCatching { Json.mapper.readValue(bytes.toString(Charsets.UTF_8), WeekSummary::class.java) }
                    .getOrNull()
                    ?.let { id to it }
            }?.toMap() ?: emptyMap()
        val fromMemory = weekIds.mapNotNull { id -> this.memory[root + "|" + id]?.let { id to it } }
        // On a week id present in both maps, the in-memory summary wins because the right operand
        // of + overrides.
        return persisted + fromMemory
    }

    public fun putSummary(root: String, weekId: String, summary: WeekSummary) {
        val backing = this.store
        if (backing == null) {
            this.memory[root + "|" + weekId] = summary
        } else {
            // With a store, the summary is never put in memory, so memory entries exist only for a
            // cache built without a store.
            backing.putBlob(root, weekId, Json.write(summary).toByteArray(Charsets.UTF_8))
        }
    }

    public companion object {
        private val RETENTION: Duration = Duration.ofDays(180)

        /** A single entry's disk retention. */
        public fun retention(): Duration = RETENTION

        /**
         * Opens the "timeline-weeks" store (version 1) from [provider], retained on disk for
         * [retention].
         */
        public fun createCache(provider: CacheProvider): BlobStore =
            provider.openStore("timeline-weeks", 1, DiskPolicy(retention()))

        /**
         * Builds a key from [namespace] and a short SHA-256 fingerprint of the comma-joined
         * [shas].
         */
        public fun buildKey(namespace: String, shas: List<String>): String {
            // Order matters: the same shas in another order give a different key.
            val slug = shas.joinToString(",")
            // The key is namespace, "|", then 16 hex characters.
            val digest = MessageDigest.getInstance("SHA-256").digest(slug.toByteArray(Charsets.UTF_8))
            // first 8 digest bytes as lowercase hex
            return namespace + "|" + digest.take(8).joinToString("") { b -> "%02x".format(b) }
        }
    }
}
