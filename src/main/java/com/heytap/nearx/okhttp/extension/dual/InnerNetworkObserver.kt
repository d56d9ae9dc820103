package com.heytap.nearx.okhttp.extension.dual

import android.net.Network
import com.heytap.common.a.j
import java.lang.ref.WeakReference

/**
 * 把通道的可用/丢失同步到 [DualNetworkManager]
 */
internal class InnerNetworkObserver(
    private val manager: WeakReference<DualNetworkManager>,
    override val type: j
) : INetworkObserver {

    override fun onAvailable(network: Network) = update(network)

    override fun onLost(network: Network?) {
        update(null)
        if (type == j.CELLULAR) manager.get()?.resetCellularObserver()
    }

    private fun update(network: Network?) {
        val dualManager = manager.get() ?: return
        when (type) {
            j.WIFI -> dualManager.setWifiNetwork(network)
            j.CELLULAR -> dualManager.setCellularNetwork(network)
            j.SUB_WIFI -> dualManager.setSubWifiNetwork(network)
            else -> {}
        }
    }
}
