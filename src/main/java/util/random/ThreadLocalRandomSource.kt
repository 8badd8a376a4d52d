package util.random

import kotlin.random.AbstractPlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Random source backed by [ThreadLocalRandom].
 */
class ThreadLocalRandomSource : AbstractPlatformRandom() {
    /**
     * bound is exclusive and must be greater than origin, or nextInt throws
     * IllegalArgumentException.
     */
    override fun nextInt(origin: Int, bound: Int): Int =
        ThreadLocalRandom.current().nextInt(origin, bound)

    override fun getImpl(): Random = ThreadLocalRandom.current()
}
