/*
 * Looks the preferences up afresh on every call, through the held application context.
 * AppContextHolder.init must therefore run first, or checkNotNull throws IllegalStateException.
 */
package com.heytap.nearx.tangramconfig.util

import android.content.Context
import android.content.SharedPreferences

/** SDK-wide key/value store (SharedPreferences "tangram_config"); keys carry the product id where needed. */
object PreferenceStore {
    private val prefs: SharedPreferences
        get() = checkNotNull(AppContextHolder.context) { "CloudConfig store used before a context was set" }
            .getSharedPreferences("tangram_config", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun getLong(key: String, default: Long = 0): Long = prefs.getLong(key, default)

    /**
     * apply writes to disk asynchronously, but a read made right after already sees the new value
     * in memory.
     */
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
