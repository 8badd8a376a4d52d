package util.random

import ab.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Random source backed by [ThreadLocalRandom].
 */
class ThreadLocalRandomSource : a_2() {
    /**
     * bound is exclusive and must be greater than origin, or nextInt throws
     * IllegalArgumentException.
     */
    override fun c(origin: Int, bound: Int): Int =
        ThreadLocalRandom.current().nextInt(origin, bound)

    override fun d(): Random = ThreadLocalRandom.current()
}
