/*
 * Yields integers from first toward last by step; hasMore and next hold the position between
 * nextInt calls.
 */
package app.ranges

import java.util.NoSuchElementException

import collections.IntIterator

class IntProgressionIterator(
    first: Int,
    last: Int,
    val step: Int
) : IntIterator() {
    val end: Int = last

    var hasMore: Boolean = if (step > 0) first <= last else first >= last

    var next: Int = if (hasMore) first else last

    override fun hasNext(): Boolean = hasMore

    override fun nextInt(): Int {
        val value = next
        // Reaching end returns it and clears hasMore, so a further call throws.
        if (value == end) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        } else {
            next += step
        }
        return value
    }
}
