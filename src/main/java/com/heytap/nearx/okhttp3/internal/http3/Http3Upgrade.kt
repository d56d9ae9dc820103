/*
 * Keeps a process-wide set of hosts that may be reached over HTTP/3, filled from Alt-Svc header
 * values or added by hand. Lookups answer false for every host when QuicHelper could not be
 * loaded. The set is concurrent, so updates and lookups may run on different threads.
 */
package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.nearx.net.quic.QuicHelper

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object Http3Upgrade {

    private val supportedHosts = ConcurrentHashMap.newKeySet<String>()
    /**
     * Computed once during object initialisation.
     */
    private var isSupportHttp3 = initHttp3Support()

    // Touching the QuicHelper instance fails when the QUIC support cannot be loaded.
    private fun initHttp3Support(): Boolean {
        return try {
            QuicHelper.javaClass.simpleName
            true
        } catch (e: Throwable) {
            false
        }
    }


    @JvmStatic
    fun supportHttp3(domain: String?): Boolean {
        if(!isSupportHttp3){
            return  false
        }
        // A null domain returns false.
        return domain?.let { supportedHosts.contains(domain) } ?: false
    }

    @JvmStatic
    internal fun upgrade(domain: String, altSvc: String?) {
        // For example, h3=":443", h2=":443" adds the host, while null, "clear" or h2=":443"
        // removes it; entries such as h3-29 also count.
        if (altSvc == null || altSvc == "clear" || altSvc.split(',').none { it.trim().startsWith("h3") }) {
            supportedHosts.remove(domain)
        } else {
            supportedHosts.add(domain)
        }
    }

    /**
     * Neither this nor upgrade checks isSupportHttp3; only supportHttp3 applies it. Returns the
     * same object so calls can be chained.
     */
    fun addAllowEntry(domain: String): Http3Upgrade {
        supportedHosts.add(domain)
        return this
    }
}
