package com.heytap.common.g

import java.util.concurrent.ThreadLocalRandom

object i {
    /** A random int in [0, n). */
    @JvmStatic
    fun a(n: Int): Int = ThreadLocalRandom.current().nextInt(n)
}
