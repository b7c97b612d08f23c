package app.timeline

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

/** The folder open in the app, or none. */
class ProjectRoot(private val folder: Path?) {
    /** Every file under the folder, relative and `/`-separated, sorted; Git's own folder left out. */
    class FileList(val files: List<String>)

    fun folder(): Path? = folder

    /** The open folder, or a 404 when none is open. */
    fun path(): Path = folder ?: throw HttpException(404, "No folder open")

    fun listFiles(): FileList {
        val dir = path()
        val files = Files.walk(dir).use { paths ->
            paths.filter { it.isRegularFile() }
                .map { dir.relativize(it) }
                .filter { relative -> relative.none { it.toString() == ".git" } }
                .map { it.joinToString("/") }
                .sorted()
                .toList()
        }
        return FileList(files)
    }
}
