package app.ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    override public fun equals(other: Any?): Boolean {
        if (other is IntRange) {
            // Every empty range equals every other, whatever its bounds, which is why hashCode
            // gives all of them -1.
            return (isEmpty() && other.isEmpty() ||
                    first == other.first && last == other.last)
        }
        return false
    }

    override public fun hashCode(): Int {
        return if (isEmpty()) -1 else (31 * first + last)
    }

    /**
     * Checks if the range is empty.
     *
     * The range is empty if its start value is greater than the end value.
     */

    override public fun isEmpty(): Boolean = first > last

    override public fun toString(): String = "$first..$last"

    companion object {
        /**
         * Any start above end is empty; 1..0 is one such range.
         */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
