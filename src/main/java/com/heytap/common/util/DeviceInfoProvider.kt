/*
 * Implements DeviceInfo for the host app. It reads the app's own package and application records
 * once, lazily, through PackageManager. Build, ConnectivityManager and TelephonyManager are
 * queried on every call. Lookup failures are logged through the optional logger and turned into
 * fixed fallback strings instead of being thrown.
 */
package com.heytap.common.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import com.heytap.common.Logger
import com.heytap.common.device.DeviceInfo

/**
 * @Desc package and device info provider
 */
class DeviceInfoProvider constructor(
        private val context: Context,
        private val logger: Logger?) : DeviceInfo {

    private val tag = "Util"

    /**
     * This is resolved on first access. A failed lookup is logged and cached as null, so later
     * getters fall back without retrying.
     */
    private val packageInfo: PackageInfo? by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Throwable) {
            logger?.error(tag, "Failed to get PackageInfo", e)
            null
        }
    }
    private val applicationInfo: ApplicationInfo? by lazy {
        try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: Throwable) {
            logger?.error(tag, "Failed to get ApplicationInfo", e)
            null
        }
    }
    /**
     * This is taken from the FLAG_DEBUGGABLE bit and defaults to true when applicationInfo could
     * not be read.
     */
    private val debuggable: Boolean by lazy {
        applicationInfo?.run {
            flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } ?: true
    }

    private val displayIdKey = "ro.build_bak.display.id"

    override fun getPackageName(): String {
        // Falls back to "0" when packageInfo could not be loaded.
        return packageInfo?.packageName ?: "0"
    }

    override fun getVersionName(): String {
        return packageInfo?.versionName ?: "0"
    }

    override fun getModel(): String {
        return Build.MODEL
    }

    override fun getBrand(): String {
        return Build.BRAND
    }

    override fun getNetworkType(): String = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // WIFI is tested before MOBILE, so a network reporting both transports counts as WIFI. No
        // active network gives null capabilities and therefore NONE.
        when {
            caps == null -> "NONE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            else -> "OTHER"
        }
    } catch (e: Throwable) {
        logger?.error(tag, "Failed to get network type", e)
        "NONE"
    }

    override fun getIsp(): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""
}
