package com.heytap.common.g

import java.util.concurrent.ThreadLocalRandom

/**
 * ThreadLocalRandom avoids contention between threads. n must be positive, or nextInt throws
 * IllegalArgumentException.
 */
object RandomUtil {
    /** A random int in [0, n). */
    @JvmStatic
    fun nextInt(n: Int): Int = ThreadLocalRandom.current().nextInt(n)
}
