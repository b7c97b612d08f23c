package app.timeline

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Where all Git runs: the timeline's history and head, and every read-only tool of the agent.
 * Git is run as a process in the folder it is about, never through a shell.
 */
class AgentContext {

    /** A started `git rev-parse HEAD`, read once. */
    class Head(private val process: Process) : AutoCloseable {
        /** The HEAD sha, or null when the repository has no commit yet. */
        fun read(): String? {
            val out = process.inputStream.bufferedReader().readText().trim()
            return out.takeIf { process.waitFor() == 0 && it.isNotEmpty() }
        }

        override fun close() {
            process.destroy()
        }
    }

    /** Opens the HEAD of the repository at [repo], or null when [repo] is not a folder. */
    fun openHead(repo: Path): Head? {
        if (!Files.isDirectory(repo)) return null
        return Head(start(repo, listOf("rev-parse", "--verify", "-q", "HEAD"), discardErrors = true))
    }

    /** Runs `git [args]` in [dir] and returns what it printed. */
    fun git(dir: Path, vararg args: String): String = run(dir, *args)

    companion object {
        /** Runs `git [args]` in [dir]; a failing Git throws with what it said on standard error. */
        fun run(dir: Path, vararg args: String): String {
            val process = start(dir, args.toList(), discardErrors = false)
            val errors = StringBuilder()
            val errorReader = Thread { errors.append(process.errorStream.bufferedReader().readText()) }
            errorReader.start()
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor(60, TimeUnit.SECONDS)
            errorReader.join()
            if (process.exitValue() != 0) {
                throw IllegalStateException("git ${args.firstOrNull().orEmpty()} failed: ${errors.toString().trim()}")
            }
            return out
        }

        /**
         * [relative] resolved in [dir], or an error when it leads outside of it, so the agent's
         * tools read nothing beyond the open folder.
         */
        fun inside(dir: Path, relative: String): Path {
            val base = dir.toAbsolutePath().normalize()
            val path = base.resolve(relative.trim().trimStart('/')).normalize()
            require(path.startsWith(base)) { "$relative is outside the folder" }
            return path
        }

        private fun start(dir: Path, args: List<String>, discardErrors: Boolean): Process {
            val builder = ProcessBuilder(listOf("git", "-c", "core.quotepath=false") + args).directory(dir.toFile())
            if (discardErrors) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
            return builder.start().also { it.outputStream.close() }
        }
    }
}
