/*
 * Orders folder counts highest first; equal counts compare as zero.
 */
package app.timeline

internal class FolderCountDescComparator : java.util.Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int = b.value.compareTo(a.value)}
