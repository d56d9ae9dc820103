/*
 * Asks the system for a network per channel type and forwards each callback's available and lost
 * events, tagged with that type, to the observer group. At most one callback is kept per type:
 * registering again drops the earlier request first, and unregistering removes the callback from
 * the map and from the system.
 */
package com.heytap.nearx.okhttp.extension.dual

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.heytap.common.a.NetworkType
import java.util.concurrent.ConcurrentHashMap

/**
 * 按通道向系统申请网络(ConnectivityManager.requestNetwork), 回调交给 [NetworkObserverGroup]
 */
internal class DualNetworkMonitor(private val context: Context, private val group: NetworkObserverGroup) {

    private val callbacks = ConcurrentHashMap<NetworkType, ConnectivityManager.NetworkCallback>()

    fun registerNetwork(type: NetworkType) {
        val cm = getConnectivityManager(context) ?: return
        // The earlier request of this type is released first, even for a type that then falls to
        // the else branch and returns without a new request.
        callbacks.remove(type)?.let { cm.unregisterNetworkCallback(it) }
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        when (type) {
            NetworkType.CELLULAR -> request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            NetworkType.WIFI -> request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // Sub Wi-Fi asks for the Wi-Fi transport plus capability number SUB_WIFI_CAPABILITY.
            NetworkType.SUB_WIFI -> request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(SUB_WIFI_CAPABILITY)
            else -> return
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = group.onAvailable(network, type)
            override fun onLost(network: Network) = group.onLost(network, type)
        }
        // Kept so a later register or unregister of this type can release the request.
        callbacks[type] = callback
        cm.requestNetwork(request.build(), callback)
    }

    fun unregisterNetwork(type: NetworkType) {
        val callback = callbacks.remove(type) ?: return
        getConnectivityManager(context)?.unregisterNetworkCallback(callback)
    }

    companion object {
        private const val SUB_WIFI_CAPABILITY = 30

        @JvmStatic
        fun getConnectivityManager(context: Context): ConnectivityManager? =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }
}
