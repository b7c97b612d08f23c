package app.timeline

import com.altatix.client.Json
import java.io.File
import java.nio.file.Path
import kotlin.concurrent.thread

/**
 * The local agent CLI named in the settings, run in [dir]. It is started as
 * `CLI --model MODEL --system PROMPT` with the input on standard input, and prints one JSON event
 * `{"kind": …, "text": …}` a line; what it `said` is its reply.
 */
class CliSession(private val client: ModelClient, private val dir: Path) {

    class Reply<T>(val text: T)

    /** Whether a CLI is set up and its command is found. */
    fun available(): Boolean {
        val program = command()?.firstOrNull() ?: return false
        if (program.contains(File.separatorChar)) return File(program).canExecute()
        return System.getenv("PATH").orEmpty().split(File.pathSeparatorChar)
            .any { File(it, program).canExecute() }
    }

    /** Runs the CLI on [input]; each event goes to [onRead]. A failing CLI is a 502 with what it said on standard error. */
    fun <T> ask(prompt: Prompt<T>, input: String, onRead: (ReadEvent) -> Unit): Reply<T> {
        val model = prompt.modelOverride ?: client.settings.model
        val process = ProcessBuilder(command()!! + listOf("--model", model, "--system", prompt.buildPrompt()))
            .directory(dir.toFile())
            .start()
        val errors = StringBuilder()
        val errorReader = thread { errors.append(process.errorStream.bufferedReader().readText()) }
        // A CLI that ends without reading all of its input is judged by its exit, not by the broken pipe.
        thread { runCatching { process.outputStream.bufferedWriter().use { it.write(input) } } }
        val said = StringBuilder()
        process.inputStream.bufferedReader().forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val event = runCatching { Json.mapper.readValue(line, ReadEvent::class.java) }.getOrElse { ReadEvent("said", line) }
            if (event.kind == "said") said.append(event.text)
            onRead(event)
        }
        val exit = process.waitFor()
        errorReader.join()
        if (exit != 0) {
            throw HttpException(502, "The ${prompt.purpose} CLI failed (exit $exit): ${errors.toString().trim()}")
        }
        return Reply(prompt.passThrough(said.toString()))
    }

    private fun command(): List<String>? =
        client.settings.cli?.trim()?.takeIf { it.isNotEmpty() }?.split(Regex("\\s+"))
}
