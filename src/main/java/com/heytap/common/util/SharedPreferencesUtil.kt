/*
 * Reads and writes string entries of a private SharedPreferences file given by name, and each call
 * opens the file again through the context.
 */
package com.heytap.common.util

import android.content.Context
import android.content.SharedPreferences

/** Strings kept in a named SharedPreferences file; a null context reads as absent and writes nothing. */
object SharedPreferencesUtil {
    private fun prefs(ctx: Context?, file: String): SharedPreferences? =
        ctx?.getSharedPreferences(file, Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(ctx: Context?, file: String, key: String, def: String?): String? =
        prefs(ctx, file)?.getString(key, def) ?: def

    @JvmStatic
    fun putString(ctx: Context?, file: String, key: String, value: String?) {
        // apply() stores asynchronously, and on Android a null value removes the key.
        prefs(ctx, file)?.edit()?.putString(key, value)?.apply()
    }

    @JvmStatic
    fun remove(ctx: Context?, file: String, key: String) {
        prefs(ctx, file)?.edit()?.remove(key)?.apply()
    }

    @JvmStatic
    fun clear(ctx: Context?, file: String) {
        prefs(ctx, file)?.edit()?.clear()?.apply()
    }
}
