/*
 * Dispatches system network events to the observers of the matching type, with inner observers
 * before app ones. addIfAbsent keeps each observer at most once per list.
 */
package com.heytap.nearx.okhttp.extension.dual

import android.net.Network
import com.heytap.common.a.NetworkType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 通道事件分发: 先内部观察者, 再同通道的应用观察者
 */
internal class NetworkObserverGroup {
    private val mainObservers = CopyOnWriteArrayList<InnerNetworkObserver>()
    private val observers = CopyOnWriteArrayList<INetworkObserver>()

    fun addMainObserver(observer: InnerNetworkObserver) = mainObservers.addIfAbsent(observer)

    fun removeMainObserver(observer: InnerNetworkObserver) = mainObservers.remove(observer)

    fun addObserver(observer: INetworkObserver) = observers.addIfAbsent(observer)

    fun removeObserver(observer: INetworkObserver) = observers.remove(observer)

    /**
     * Clears the app observers only; the inner observers stay.
     */
    fun removeAll() = observers.clear()

    fun onAvailable(network: Network, type: NetworkType) = all(type).forEach { it.onAvailable(network) }

    fun onLost(network: Network?, type: NetworkType) = all(type).forEach { it.onLost(network) }

    /**
     * A new list is built for each event, so observers added or removed during a dispatch only
     * affect later events.
     */
    private fun all(type: NetworkType) = (mainObservers + observers).filter { it.type == type }
}
