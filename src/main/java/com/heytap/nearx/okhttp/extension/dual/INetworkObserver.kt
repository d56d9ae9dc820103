/*
 * Receives the available and lost events of one channel type; a lost event may carry no network.
 */
package com.heytap.nearx.okhttp.extension.dual

import android.net.Network
import com.heytap.common.a.NetworkType

/**
 * 某一通道([type])网络可用/丢失的回调
 */
interface INetworkObserver {
    val type: NetworkType

    fun onAvailable(network: Network)

    fun onLost(network: Network?)
}
