package app.timeline

import com.altatix.cache.DiskPolicy
import java.nio.file.Path

/** Opens the app's stores on disk, under [dir]. */
class CacheProvider(private val dir: Path) {
    /** The store [name] at [version]; a new version starts empty, so an older layout is never read. */
    fun openStore(name: String, version: Int, policy: DiskPolicy): BlobStore =
        BlobStore(dir.resolve(name).resolve("v$version"), policy)
}
