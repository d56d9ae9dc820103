/*
 * Mirrors one channel's network into the dual manager's setter for that type, and clears it on
 * loss. The manager is held weakly, so once it is gone every event is ignored.
 */
package com.heytap.nearx.okhttp.extension.dual

import android.net.Network
import com.heytap.common.a.NetworkType
import java.lang.ref.WeakReference

/**
 * 把通道的可用/丢失同步到 [DualNetworkManager]
 */
internal class InnerNetworkObserver(
    private val manager: WeakReference<DualNetworkManager>,
    override val type: NetworkType
) : INetworkObserver {

    override fun onAvailable(network: Network) = update(network)

    override fun onLost(network: Network?) {
        update(null)
        // A cellular loss also asks the manager to reset its cellular observer, after the network
        // has been cleared.
        if (type == NetworkType.CELLULAR) manager.get()?.resetCellularObserver()
    }

    private fun update(network: Network?) {
        val dualManager = manager.get() ?: return
        when (type) {
            NetworkType.WIFI -> dualManager.setWifiNetwork(network)
            NetworkType.CELLULAR -> dualManager.setCellularNetwork(network)
            NetworkType.SUB_WIFI -> dualManager.setSubWifiNetwork(network)
            else -> {}
        }
    }
}
