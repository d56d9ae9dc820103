package com.heytap.common.util

typealias TimeUtils = TimeUtil

/** Wall-clock time in ms. */
object TimeUtil {
    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun now(): Long = currentTime()
}
