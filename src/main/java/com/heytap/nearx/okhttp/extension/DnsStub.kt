/*
 * Wraps another Dns so lookups go through HeyCenter when one is present, and otherwise straight to
 * the wrapped resolver. Callers attach the port and request context, call lookup, read
 * dnsLookupType, then detach to restore the defaults. These plain fields are shared by every
 * lookup on the instance. reportConnectResult sends connect outcomes to HeyCenter's
 * ConnectionInfoStore.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.bean.DnsType
import com.heytap.common.c.ConnectionInfoStore
import com.heytap.common.util.safe
import com.heytap.httpdns.AllNetStat
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo

class DnsStub(
    val heyCenter: HeyCenter?,
    val dns: Dns
) : Dns {

    private var socketPort: Int = 80
    private var dnsType: Int = 0
    private var retryRequest: Boolean = false
    private var url = ""

    /**
     * Without a request, url and retry status keep their previous values; only the port and
     * dnsType are reset.
     */
    fun attachBeforeLookup(port: Int, request: Request? = null) {
        socketPort = port
        dnsType = DnsType.TYPE_LOCAL.value()
        if (request != null) {
            url = request.url.toString()
            retryRequest = RequestExtFunc.getRetryStatus(request)
        }
    }

    fun detachAfterLookup() {
        socketPort = 80
        dnsType = DnsType.TYPE_LOCAL.value()
        retryRequest = false
        url = ""
    }

    fun dnsLookupType(): Int {
        return dnsType
    }

    override fun lookup(hostname: String): MutableList<InetAddress> {
        // Without HeyCenter, the wrapped resolver's list is returned as is and dnsType keeps its
        // attached value.
        heyCenter ?: return dns.lookup(hostname)
        // the wrapped resolver serves as the local fallback for the HeyCenter lookup
        val ipInfos = heyCenter.lookup(hostname, socketPort, retryRequest, url) {
            // Each local address becomes its own IpInfo tagged TYPE_LOCAL, so two resolved
            // addresses give two single-address entries.
            dns.lookup(it).map { inetAddress ->
                IpInfo(
                    hostname, DnsType.TYPE_LOCAL.value(),
                    inetAddressList = CopyOnWriteArrayList(listOf(inetAddress)),
                    currentInetAddress = inetAddress
                )
            }
        }
        if (ipInfos.isNullOrEmpty()) {
            heyCenter.logger.error(TAG, "hey dns lookup is empty")
            return ArrayList()
        }
        // Only the first entry's type is recorded, even if later entries came from another source.
        dnsType = ipInfos.firstOrNull()?.dnsType ?: DnsType.TYPE_LOCAL.value()
        // Flattens every entry's address list in order; an entry with a null list adds nothing.
        return ArrayList<InetAddress>().apply {
            ipInfos.forEach {
                it.inetAddressList?.forEach { inetAddress ->
                    this.add(inetAddress)
                }
            }
        }
    }

    fun reportConnectResult(route: Route, result: AllNetStat) {
        val host = route.address().url().toString()
        val ip = route.socketAddress().address?.hostAddress ?: ""
        val dnsType = route.dnsType
        heyCenter?.getComponent(ConnectionInfoStore::class.java)?.reportRouteResult(
            host, ip, dnsType, result.isSuccess(), result.isTimeout(),
            result.getMsg().safe()
        )
    }

    companion object {
        const val TAG = "DnsStub"

        @JvmStatic
        fun newInstance(dns: Dns, heyCenter: HeyCenter?): Dns {
            // Unwraps an existing DnsStub so stubs never nest; the old stub's HeyCenter is
            // replaced by the given one.
            if (dns is DnsStub) {
                return DnsStub(heyCenter, dns.dns)
            }
            return DnsStub(heyCenter, dns)
        }
    }
}
