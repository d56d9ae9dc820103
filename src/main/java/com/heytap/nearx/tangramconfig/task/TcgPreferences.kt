/*
 * Wraps one SharedPreferences file named by spkey, opened lazily on first access, and locates a
 * storage directory once on demand. Every reader and writer checks the disabled flag first: reads
 * then return 0 or false instead of the given default, and writes and clears are skipped. Writes
 * go through apply, except clearPrefs, which commits synchronously.
 */
package com.heytap.nearx.tangramconfig.task

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File

/**
 * @Description: SharePreference统一的封装类。
 */
class TcgPreferences(private val context: Context, spkey: String) {

    private var disabled = false

    private inner class StorageDirProvider() {

        fun resolveDir(): File? {
            // From API 24 the directory comes from context.dataDir: files/mmkv when disabled,
            // shared_prefs_tcg otherwise. Whether the directory exists is not checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val storageDir: File? = if (isDisabled()) {
                    File(context.dataDir.path + File.separator + "files", "mmkv")
                } else {
                    File(context.dataDir, "shared_prefs_tcg")
                }
                return storageDir
            } else {
                // Older versions search the parent of filesDir for a directory named
                // shared_prefs_tcg; first throws when none matches, which yields null.
                return try {
                    context.filesDir.parentFile?.listFiles { file ->
                        file.isSharedPrefsDir()
                    }?.first()
                } catch (e: Exception) {
                    null
                }
            }
        }

        private fun File?.isSharedPrefsDir(): Boolean {
            return this?.isDirectory == true && this.name == "shared_prefs_tcg"
        }
    }

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(spkey, Context.MODE_PRIVATE)
    }

    /**
     * Resolved once, on the first getStorageDirectory call, using the disabled flag as it stands
     * at that moment.
     */
    private val storageDir: File? by lazy {
        StorageDirProvider()
            .resolveDir()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return if (disabled) 0 else this.prefs.getInt(key, defaultValue)
    }

    /**
     * Clears the file named by name through the passed context, not the spkey file this instance
     * holds.
     */
    fun clearPrefs(context: Context, name: String) {
        if (disabled) {
            return
        }
        val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        prefs.edit().apply {
            clear()
            commit()
        }
    }

    fun remove(key: String) {
        if (disabled) {
            return
        }
        this.prefs.edit().remove(key).apply()
    }

    fun isDisabled(): Boolean {
        return disabled
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return if (disabled) false else this.prefs.getBoolean(key, defaultValue)
    }

    fun getStorageDirectory(): File? {
        return storageDir
    }

    fun putBoolean(key: String, value: Boolean) {
        if (disabled) {
            return
        }
        this.prefs.edit().putBoolean(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        if (disabled) {
            return
        }
        this.prefs.edit().putInt(key, value).apply()
    }
}
