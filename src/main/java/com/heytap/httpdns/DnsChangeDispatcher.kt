/*
 * Forwards DNS change events to every registered listener, holding each one only weakly so
 * registering does not keep it alive.
 */
package com.heytap.httpdns

import com.heytap.common.interfaces.DnsChangeListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

object DnsChangeDispatcher : DnsChangeListener {

    /**
     * Copy-on-write lets forEach iterate a snapshot while other threads add listeners.
     */
    private val listeners = CopyOnWriteArrayList<WeakReference<DnsChangeListener>>()

    fun addListener(listener: DnsChangeListener) {
        // The same listener added twice gets each event twice.
        listeners.add(WeakReference(listener))
    }

    override fun notifyIPListChange(domain: String, iStatArray: List<String>) {
        listeners.forEach {
            // A listener already garbage-collected returns null here and is skipped.
            it.get()?.notifyIPListChange(domain, iStatArray)
        }
    }

    override fun notifyWhiteListChange(whiteListChangeArray: List<String>) {
        listeners.forEach {
            it.get()?.notifyWhiteListChange(whiteListChangeArray)
        }
    }
}
