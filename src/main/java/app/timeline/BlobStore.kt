package app.timeline

import com.altatix.cache.DiskPolicy
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Byte entries on disk, each named by a key and an id. File names are hashes of both, so any
 * string is a safe name. An entry older than the policy's retention reads as missing.
 */
class BlobStore(private val dir: Path, private val policy: DiskPolicy) {

    fun getBlob(key: String, id: String): ByteArray? {
        val file = fileOf(key, id)
        if (!Files.isRegularFile(file)) return null
        val age = System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis()
        return if (age > policy.retention.toMillis()) null else Files.readAllBytes(file)
    }

    /** The entries of [ids] under [key] that are there; missing ones are absent. */
    fun getBlobs(key: String, ids: Collection<String>): Map<String, ByteArray> =
        ids.mapNotNull { id -> getBlob(key, id)?.let { id to it } }.toMap()

    /** Writes through a temporary file, so a reader never sees half an entry. */
    fun putBlob(key: String, id: String, bytes: ByteArray) {
        val file = fileOf(key, id)
        Files.createDirectories(file.parent)
        val temp = Files.createTempFile(file.parent, "entry", ".tmp")
        Files.write(temp, bytes)
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun fileOf(key: String, id: String): Path = dir.resolve(hash(key)).resolve(hash(id))

    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(16).joinToString("") { "%02x".format(it) }
}
