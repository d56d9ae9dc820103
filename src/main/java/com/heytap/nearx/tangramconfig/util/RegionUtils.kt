package com.heytap.nearx.tangramconfig.util

import android.content.Context

/** Remembers the region the app configured (empty: resolved from the device). */
object RegionUtils {
    @Volatile
    var region: String = ""
        private set

    fun init(context: Context, regionCode: String) {
        AppContextHolder.init(context)
        region = regionCode
    }
}
