/*
 * Each tool class pairs a name, a description and a string-only argument schema with a run that
 * reads the model's JSON arguments through the helpers below and returns capped text. Tools built
 * on a `dir` lambda resolve the folder again on every call, while the ProjectRoot ones fail with a
 * 404 when no folder is open. Any thrown error, such as a missing argument or a failing Git, goes
 * back to the caller, which FolderAgent turns into an "Error: …" text for the model.
 */
package app.timeline

import com.altatix.workspace.TestFinder
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/*
 * The agent's read-only tools. Every path stays inside the open folder, Git runs through
 * AgentContext's code, arguments go after `--` or are checked so none is read as an option, and
 * every result is capped so one read cannot fill the model's context.
 */

private const val MAX_OUTPUT = 20_000

/**
 * Both short and full hex shas pass, and matches() needs the whole string to fit, so a value such
 * as "-p" is refused before it can reach `git show` ahead of `--`.
 */
private val SHA = Regex("[0-9a-fA-F]{4,40}")

/**
 * A 25,000-character result keeps its first 20,000 characters plus the note, while one of exactly
 * 20,000 is returned unchanged.
 */
private fun cap(text: String): String =
    if (text.length <= MAX_OUTPUT) text else text.take(MAX_OUTPUT) + "\n… (cut at $MAX_OUTPUT characters)"

/**
 * The optional property is added to the schema like the others but left out of the required list,
 * so the model may omit it.
 */
private fun schema(vararg required: Pair<String, String>, optional: Pair<String, String>? = null): JsonObjectSchema {
    val builder = JsonObjectSchema.builder()
    (required.toList() + listOfNotNull(optional)).forEach { (name, about) -> builder.addStringProperty(name, about) }
    return builder.required(required.map { it.first }).build()
}

/**
 * A missing or blank argument throws, and the model then reads "Error: path is required".
 */
private fun JsonNode.text(name: String): String =
    get(name)?.asString()?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("$name is required")

/** A folder-relative path argument, checked to stay inside [dir]. */
private fun JsonNode.relativePath(dir: Path): String {
    val path = AgentContext.inside(dir, text("path"))
    // A resolved path is turned back into a relative one, so "/src/../lib/a.kt" becomes
    // "lib/a.kt", and the folder itself, which has no segments, becomes "." so Git still gets a
    // path after `--`.
    return dir.toAbsolutePath().normalize().relativize(path).joinToString("/").ifEmpty { "." }
}

class FileReadTool(private val context: AgentContext, private val dir: () -> Path) : AgentTool {
    override val name = "read_code"
    override val description = "Reads a file of the folder as it is now, or lists a folder."
    override val parameters = schema("path" to "the file's path, relative to the folder")

    override fun run(arguments: JsonNode): String {
        val file = AgentContext.inside(dir(), arguments.text("path"))
        // A folder gives its entry names sorted, one per line, and the stream is closed by use.
        if (Files.isDirectory(file)) return Files.list(file).use { files -> files.map { it.fileName.toString() }.sorted().toList() }.joinToString("\n")
        // The whole file is read as UTF-8 before the cap, so a file that is not valid UTF-8
        // throws.
        return cap(Files.readString(file))
    }
}

class CodeSearchTool(private val context: AgentContext, private val dir: () -> Path) : AgentTool {
    override val name = "search_code"
    override val description = "Finds the lines of the folder's files that hold a text."
    override val parameters = schema("query" to "the text to find, as it is written")

    /** `git grep` exits non-zero when nothing matches. */
    override fun run(arguments: JsonNode): String {
        val query = arguments.text("query")
        // -F matches the text literally, -I skips binary files and -e keeps a query that starts
        // with "-" from reading as an option. Any Git failure, not only a missing match, ends in
        // the not-found message.
        val found = runCatching { context.git(dir(), "grep", "-n", "-I", "-F", "--untracked", "-e", query, "--", ".") }
        return cap(found.getOrNull()?.ifBlank { null } ?: "No line holds $query.")
    }
}

class GitLogTool(private val context: AgentContext, private val dir: () -> Path) : AgentTool {
    override val name = "git_log"
    override val description = "Lists the latest commits that changed a file or folder."
    override val parameters = schema("path" to "a file or folder, relative to the folder")

    /**
     * Gives at most the 30 newest commits, one per line as "sha date author: subject".
     */
    override fun run(arguments: JsonNode): String = cap(
        context.git(dir(), "log", "-n", "30", "--date=short", "--format=%H %ad %an: %s", "--", arguments.relativePath(dir())),
    )
}

class GitShowTool(private val root: ProjectRoot) : AgentTool {
    override val name = "git_show"
    override val description = "Shows a commit: its message, the files it changed and its diff, or one file's diff."
    override val parameters = schema("sha" to "the commit's sha", optional = "path" to "only this file's diff")

    override fun run(arguments: JsonNode): String {
        val sha = arguments.text("sha").trim()
        require(SHA.matches(sha)) { "$sha is not a commit sha" }
        // The path is only checked and relativized when it is given and not blank; without it "."
        // shows the whole commit.
        val path = arguments.get("path")?.asString()?.takeIf { it.isNotBlank() }?.let { arguments.relativePath(root.path()) }
        return cap(AgentContext.run(root.path(), "show", "--stat", "--patch", sha, "--", path ?: "."))
    }
}

class GitHistoryTool(private val root: ProjectRoot) : AgentTool {
    override val name = "git_history"
    override val description = "Tells who wrote a file or folder: each author with their number of commits."
    override val parameters = schema("path" to "a file or folder, relative to the folder")

    /**
     * -s counts commits per author, -n sorts by that count and -e adds emails; HEAD is named
     * because shortlog without a revision reads a log from standard input when that is not a
     * terminal.
     */
    override fun run(arguments: JsonNode): String =
        cap(AgentContext.run(root.path(), "shortlog", "-sne", "HEAD", "--", arguments.relativePath(root.path())))
}

class GitBlameTool(private val root: ProjectRoot) : AgentTool {
    override val name = "git_blame"
    override val description = "Shows who last changed each line of a file, and in which commit."
    override val parameters = schema("path" to "the file's path, relative to the folder")

    override fun run(arguments: JsonNode): String =
        cap(AgentContext.run(root.path(), "blame", "--date=short", "--", arguments.relativePath(root.path())))
}

class TestFinderTool(private val finder: TestFinder) : AgentTool {
    override val name = "find_tests"
    override val description = "Lists the test files that name a function, class or file."
    override val parameters = schema("name" to "the name to look for")

    override fun run(arguments: JsonNode): String {
        val name = arguments.text("name")
        // An empty result turns into a sentence, so the model never receives a blank reply.
        return cap(finder.find(name).joinToString("\n").ifEmpty { "No test file names $name." })
    }
}
