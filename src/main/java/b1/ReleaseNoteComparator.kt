package b1

import w3.ReleaseNoteData.ReleaseNote

/**
 * Orders release notes by version, part by part as numbers ("v5.10.0" is after "v5.9.1"): newest
 * first when [order] is 1, else oldest first.
 */
class ReleaseNoteComparator(private val order: Int) : Comparator<ReleaseNote> {
    override fun compare(a: ReleaseNote, b: ReleaseNote): Int {
        val x = a.version.replace("v", "").split(".")
        val y = b.version.replace("v", "").split(".")
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrNull(i)?.toIntOrNull() ?: 0).compareTo(y.getOrNull(i)?.toIntOrNull() ?: 0)
            if (c != 0) return if (order == 1) -c else c
        }
        return 0
    }
}
