package com.heytap.common.util

object Numbers {
    @JvmStatic
    fun orEmpty(s: String?): String = s ?: ""

    @JvmStatic
    fun orZero(v: Long?): Long = v ?: 0L

    /** [s] as an Int, 0 if it is no number. */
    @JvmStatic
    fun toSafeInt(s: String?): Int = s?.toIntOrNull() ?: 0
}
