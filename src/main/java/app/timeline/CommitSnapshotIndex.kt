package app.timeline

import com.altatix.git.history.GitCommit

/**
 * Which files existed after a given commit, answered from snapshots taken every
 * [blockSize] commits instead of a walk from the first commit.
 */
internal class CommitSnapshotIndex(
    private val commits: List<GitCommit>,
    /**
     * Full snapshots every this-many commits.
     *
     * A position is rebuilt from its block's snapshot plus, at most, this many commits.
     */
    private val blockSize: Int = DEFAULT_BLOCK_SIZE,
) {

    /**
     * The paths present after the commit at [index], sorted.
     *
     * Rebuilt from the snapshot of the block [index] falls in, replaying the block's
     * later commits up to and including [index].
     */
    fun pathsAt(index: Int): List<String> {
        require(index in commits.indices) { "No commit $index" }
        // With blockSize 100 and index 250, block 2 uses the snapshot taken after commit 200 and
        // replays 201 to 250.
        val block = index / blockSize
        // Copies the snapshot so replaying never changes the stored checkpoint.
        val paths = checkpoints[block].toMutableSet()
        for (commit in commits.subList(block * blockSize + 1, index + 1)) {
            applyCommit(paths, commit)
        }
        return paths.sorted()
    }

    private val checkpoints: List<Set<String>> = buildList {
        // The running set, copied after every commit whose index is a multiple of blockSize.
        val running = mutableSetOf<String>()
        commits.forEachIndexed { index, commit ->
            applyCommit(running, commit)
            // Index 0 always makes a checkpoint, so every valid index has one. blockSize must be
            // positive, or the modulo throws here.
            if (index % blockSize == 0) add(running.toSet())
        }
    }

    companion object {
        private const val DEFAULT_BLOCK_SIZE = 100

        /** Applies one commit's file changes to [paths]; a rename drops the old path and adds the new one. */
        fun applyCommit(paths: MutableSet<String>, commit: GitCommit) {
            for (file in commit.files) {
                when (file.status) {
                    "deleted" -> paths.remove(file.path)
                    "renamed" -> {
                        // A rename with no old path only adds the new one.
                        file.oldPath?.let(paths::remove)
                        paths += file.path
                    }
                    else -> paths += file.path
                }
            }
        }
    }
}
