package com.heytap.nearx.tangramconfig.util

import android.content.Context

/** Region set-up at start: gives the SDK's static stores the application context (the region itself is kept by ClientConfig). */
object RegionUtils {
    fun init(context: Context, regionCode: String) {
        AppContextHolder.init(context)
    }
}
