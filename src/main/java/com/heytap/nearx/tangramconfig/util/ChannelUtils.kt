/*
 * Reads the "channel" entry from the application's manifest meta-data as a string. A missing entry
 * or a failed package lookup gives null.
 */
package com.heytap.nearx.tangramconfig.util

import android.content.Context
import android.content.pm.PackageManager

object ChannelUtils {
    /** The "channel" meta-data of the application, if any. */
    fun getChannelId(context: Context): String? = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get("channel")?.toString()
    } catch (e: Exception) {
        null
    }
}
