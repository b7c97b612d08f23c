/*
 * Orders author-to-commits entries by commit count, most commits first, by comparing b against a.
 */
package app.timeline

import com.altatix.git.history.GitCommit

internal class CommitCountDescComparator : java.util.Comparator<Map.Entry<String, List<GitCommit>>> {
    override fun compare(a: Map.Entry<String, List<GitCommit>>, b: Map.Entry<String, List<GitCommit>>): Int =
        b.value.size.compareTo(a.value.size)
}
