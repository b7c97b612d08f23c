package app.timeline

import java.nio.file.Path

/**
 * Runs the in-process agent's exploration of a folder. Its reads are told through the tool
 * calls, so nothing more goes to [onProgress] here.
 */
object FileExplorer {
    suspend fun <T> explore(root: Path, onProgress: (ReadEvent) -> Unit, block: suspend () -> T): T = block()
}
