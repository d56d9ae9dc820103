package com.heytap.common.util

/** Whether DNS prefetch runs at client init. */
object PrefetchSwitch {
    @Volatile
    var enabled = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
