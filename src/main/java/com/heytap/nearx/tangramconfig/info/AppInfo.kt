/*
 * Reads the app's version code and name once, lazily, from the package manager, and answers
 * package name, Android ID and process name from the context and platform. A missing value falls
 * back to 0, an empty string or the package name.
 */
package com.heytap.nearx.tangramconfig.info

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings

class AppInfo(private val context: Context) {
    private val packageInfo by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            // A failed lookup leaves packageInfo null, so both version getters return their
            // defaults instead of throwing.
            null
        }
    }

    @Suppress("DEPRECATION")
    fun versionCode(): Int = packageInfo?.versionCode ?: 0

    fun appVersionName(): String = packageInfo?.versionName ?: ""

    fun packageName(): String = context.packageName

    @SuppressLint("HardwareIds")
    fun deviceId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun processName(): String = Application.getProcessName() ?: packageName()
}
