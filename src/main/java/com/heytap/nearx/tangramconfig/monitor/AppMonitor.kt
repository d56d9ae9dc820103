package com.heytap.nearx.tangramconfig.monitor

import android.content.Context
import com.heytap.nearx.tangramconfig.util.AppContextHolder

/**
 * Run this before PreferenceStore is used, or its context check throws.
 */
object AppMonitor {
    /** Gives the SDK's static stores the application context. */
    fun init(appContext: Context) = AppContextHolder.init(appContext)
}
