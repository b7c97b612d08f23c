package app.timeline

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists

/** Finds where the Git repositories of a folder are, without running Git. */
class PathScanner {
    /**
     * `[""]` when [folder] is inside a Git work tree; else the relative, `/`-separated paths of the
     * folders below it that hold a `.git`, sorted; empty when there are none.
     */
    fun scan(folder: Path): List<String> {
        val absolute = folder.toAbsolutePath().normalize()
        if (generateSequence(absolute) { it.parent }.any { it.resolve(".git").exists() }) {
            return listOf("")
        }
        if (!Files.isDirectory(absolute)) return emptyList()
        return Files.walk(absolute).use { paths ->
            paths.filter { it.fileName?.toString() == ".git" && it.parent != absolute }
                .filter { path -> path.parent.let { absolute.relativize(it) }.none { it.toString() == ".git" } }
                .map { absolute.relativize(it.parent).joinToString("/") }
                .sorted()
                .toList()
        }
    }
}
