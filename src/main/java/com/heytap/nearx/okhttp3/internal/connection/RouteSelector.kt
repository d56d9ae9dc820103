/*
 * Turns an address and request into concrete routes. A pinned IP skips DNS; otherwise the client's
 * resolver runs. Each IP becomes a direct route with no proxy on the URL's port, tagged with how
 * it was resolved. The retry hook may then swap in a different selection.
 */
package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.nearx.okhttp.extension.DnsStub
import com.heytap.nearx.okhttp.extension.RetryStub
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Route
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/** Finds the routes of a request: the pinned IP, or the client's DNS, then the 399 retry IP if one is due. */
class RouteSelector(private val client: OkHttpClient, private val address: Address, private val request: Request) {

    fun next(): Selection {
        val url = address.url
        val pinned = request.ip
        var dnsType = com.heytap.common.bean.DnsType.TYPE_LOCAL.value()
        // An empty pinned string counts as no pin. For an IP literal, getByName does no network
        // lookup.
        val addresses = if (!pinned.isNullOrEmpty()) {
            listOf(InetAddress.getByName(pinned))
        } else {
            val dns = client.dns
            if (dns is DnsStub) {
                // Attach, lookup, lookup type and detach work on state held in the stub, so they
                // run as one locked unit per stub. finally detaches even when the lookup throws.
                synchronized(dns) {
                    dns.attachBeforeLookup(url.port, request)
                    try {
                        dns.lookup(url.host).also { dnsType = dns.dnsLookupType() }
                    } finally {
                        dns.detachAfterLookup()
                    }
                }
            } else {
                dns.lookup(url.host)
            }
        }
        val routes = addresses.map {
            // Every route from one lookup gets the same dnsType. A pinned IP keeps TYPE_LOCAL.
            Route(address, Proxy.NO_PROXY, InetSocketAddress(it, url.port)).apply { this.dnsType = dnsType }
        }
        val selection = Selection(routes)
        // When the retry hook returns null, the resolved routes are kept.
        return RetryStub.changeRouteForRetry(request, selection, null) ?: selection
    }

    class Selection(private val routes: List<Route>) {
        /**
         * Returns a copy, so callers can change the list without touching the selection.
         */
        fun getAll(): List<Route> = ArrayList(routes)
    }
}
