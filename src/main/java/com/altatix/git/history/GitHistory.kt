package com.altatix.git.history

/** One commit as `git log` gives it; [time] is the author time in epoch milliseconds. */
data class GitCommit(
    val sha: String,
    val time: Long,
    val author: String,
    val subject: String,
    /** How many lines the message has beyond its subject. */
    val bodyLines: Int,
    val merge: Boolean,
    val added: Int,
    val removed: Int,
    val files: List<GitFileChange>,
)

/** One file of a commit; [status] is `added`, `modified`, `deleted` or `renamed`. */
data class GitFileChange(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val oldPath: String? = null,
)

/** The history of [branch] up to [head], newest commit first. */
data class GitHistory(val branch: String, val head: String?, val commits: List<GitCommit>) {
    /**
     * The same history seen from the folder that holds the repository at [root]: every path gets
     * the `root/` prefix, so paths stay relative to the open folder. An empty root is this history.
     */
    fun under(root: String): GitHistory {
        if (root.isEmpty()) return this
        val prefix = root.trimEnd('/') + "/"
        return copy(commits = commits.map { commit ->
            commit.copy(files = commit.files.map { file ->
                file.copy(path = prefix + file.path, oldPath = file.oldPath?.let { prefix + it })
            })
        })
    }
}
