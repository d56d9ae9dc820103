/*
 * Classifies the active network as WIFI, MOBILE or UNKNOWN, using the deprecated
 * ConnectivityManager network info.
 */
package com.heytap.nearx.tangramconfig.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    @Suppress("DEPRECATION")
    fun networkType(context: Context): String {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo
        return when {
            // Each of these cases gives UNKNOWN: a missing connectivity service, no active
            // network, or a network that is not connected. Any connected type other than Wi-Fi
            // counts as MOBILE.
            info == null || !info.isConnected -> "UNKNOWN"
            info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
            else -> "MOBILE"
        }
    }
}
