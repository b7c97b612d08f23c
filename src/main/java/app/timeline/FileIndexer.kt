package app.timeline

import java.nio.file.Files

/** Indexes the open folder's files by how many other files name them. */
class FileIndexer(private val root: ProjectRoot) {

    /** [fanIn] is how many other files of the folder name this file (its name without extension). */
    data class FileEntry(val path: String, val fanIn: Int)

    class FileMap(private val byPath: Map<String, FileEntry>) {
        fun filesByPath(): Map<String, FileEntry> = byPath
    }

    /**
     * Reads every text file once and counts, for each word, the files that hold it, so a file's
     * fan-in is the count of its name less itself.
     */
    fun buildMap(): FileMap {
        val dir = root.path()
        val files = root.listFiles().files
        val wordsByFile = files.associateWith { path ->
            val file = dir.resolve(path)
            val bytes = if (Files.size(file) <= MAX_FILE_BYTES) Files.readAllBytes(file) else ByteArray(0)
            if (bytes.contains(0)) emptySet() else WORD.findAll(String(bytes)).map { it.value }.toSet()
        }
        val filesNaming = HashMap<String, Int>()
        wordsByFile.values.forEach { words -> words.forEach { filesNaming.merge(it, 1, Int::plus) } }
        return FileMap(files.associateWith { path ->
            val name = path.substringAfterLast('/').substringBefore('.')
            val self = if (name in wordsByFile.getValue(path)) 1 else 0
            FileEntry(path, (filesNaming[name] ?: 0) - self)
        })
    }

    private companion object {
        const val MAX_FILE_BYTES = 1_000_000L
        val WORD = Regex("[A-Za-z0-9_-]+")
    }
}
