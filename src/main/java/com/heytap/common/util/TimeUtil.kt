package com.heytap.common.util

/** Wall-clock time in ms. */
object TimeUtil {
    /**
     * The wall clock can jump, so this suits timestamps but not measuring intervals.
     */
    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()
}
