/*
 * Orders path entries by the pair's second value, largest first; the first value is ignored.
 */
package app.timeline

internal class LinesChangedDescComparator : java.util.Comparator<Map.Entry<String, Pair<Int, Int>>> {
    override fun compare(a: Map.Entry<String, Pair<Int, Int>>, b: Map.Entry<String, Pair<Int, Int>>): Int =
        b.value.second.compareTo(a.value.second)
}
