package app.timeline

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** The folder open in the app, or none. */
class ProjectRoot(private val folder: Path?) {
    /** Every file under the folder, relative and `/`-separated, sorted; Git's own folder left out. */
    class FileList(val files: List<String>)

    fun folder(): Path? = folder

    /** The open folder, or a 404 when none is open. */
    fun path(): Path = folder ?: throw HttpException(404, "No folder open")

    /** `.git` is skipped whole, not walked and filtered, since it can hold far more files than the folder. */
    fun listFiles(): FileList {
        val dir = path()
        val files = mutableListOf<String>()
        Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(path: Path, attributes: BasicFileAttributes) =
                if (path.fileName?.toString() == ".git") FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(path: Path, attributes: BasicFileAttributes): FileVisitResult {
                if (attributes.isRegularFile && path.fileName.toString() != ".git") files += dir.relativize(path).joinToString("/")
                return FileVisitResult.CONTINUE
            }
        })
        return FileList(files.sorted())
    }
}
