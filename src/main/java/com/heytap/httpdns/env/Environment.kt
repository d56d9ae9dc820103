package com.heytap.httpdns.env

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.interfaces.DeviceResource
import java.util.concurrent.ExecutorService

/** What every HTTP-DNS part shares. */
class Environment(
    private val context: Context,
    private val logger: Logger,
    private val prefs: SharedPreferences,
    private val deviceResource: DeviceResource,
    private val ioExecutor: ExecutorService
) {
    fun getContext() = context

    fun getLogger() = logger

    fun getSharedPreferences() = prefs

    fun getDeviceResource() = deviceResource

    fun getIoExecutor() = ioExecutor

    /** The TAP-GSLB-KEY the server last gave, sent back with every request to the HTTP-DNS server. */
    fun updateGslbKey(key: String) = prefs.edit().putString(GSLB_KEY, key).apply()

    fun getGslbKey(): String? = prefs.getString(GSLB_KEY, null)

    private companion object {
        const val GSLB_KEY = "gslb_key"
    }
}
