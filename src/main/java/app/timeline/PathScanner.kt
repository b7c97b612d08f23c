package app.timeline

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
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
        // Each `.git` is noted and skipped whole, as the folder listing does, since it can hold far
        // more files than the folder.
        val repos = mutableListOf<String>()
        Files.walkFileTree(absolute, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(path: Path, attributes: BasicFileAttributes): FileVisitResult {
                if (path.fileName?.toString() != ".git") return FileVisitResult.CONTINUE
                repos += absolute.relativize(path.parent).joinToString("/")
                return FileVisitResult.SKIP_SUBTREE
            }

            override fun visitFile(path: Path, attributes: BasicFileAttributes): FileVisitResult {
                if (path.fileName.toString() == ".git") repos += absolute.relativize(path.parent).joinToString("/")
                return FileVisitResult.CONTINUE
            }
        })
        return repos.sorted()
    }
}
