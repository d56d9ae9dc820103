/*
 * Each hook receives the call, so one listener can tell calls apart. Factory makes one listener
 * for each call. NONE is a shared listener that overrides nothing.
 */
package com.heytap.nearx.okhttp3

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/** Call events, in order; every method is a no-op unless overridden. */
abstract class EventListener {
    open fun callStart(call: Call) {}
    open fun dnsStart(call: Call, domainName: String) {}
    open fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {}
    open fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    /** The TCP socket is connected, before TLS. */
    open fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun secureConnectStart(call: Call) {}
    open fun secureConnectEnd(call: Call, handshake: Handshake?) {}
    open fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {}
    /**
     * Reports the address, proxy and protocol that were tried, with the failure.
     */
    open fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {}
    open fun connectionAcquired(call: Call, connection: Connection) {}
    open fun connectionReleased(call: Call, connection: Connection) {}
    /** A new exchange (attempt) begins. */
    open fun newSteam(call: Call) {}
    open fun requestHeadersStart(call: Call) {}
    open fun requestHeadersEnd(call: Call, request: Request) {}
    open fun requestBodyStart(call: Call) {}
    open fun requestBodyEnd(call: Call, byteCount: Long) {}
    open fun requestEnd(call: Call, isSuccess: Boolean) {}
    open fun responseHeadersStart(call: Call) {}
    open fun responseHeadersEnd(call: Call, response: Response) {}
    /**
     * Overload that adds the connection; neither form calls the other, so override the one your
     * caller invokes.
     */
    open fun responseHeadersEnd(call: Call, response: Response, connection: Connection) {}
    open fun responseBodyStart(call: Call) {}
    open fun responseBodyEnd(call: Call, byteCount: Long) {}
    /**
     * Same as the two-argument form but with the connection; they are independent no-ops.
     */
    open fun responseBodyEnd(call: Call, byteCount: Long, connection: Connection) {}
    /**
     * The response is nullable, so overrides must handle an end with no response.
     */
    open fun responseEnd(call: Call, isSuccess: Boolean, response: Response?) {}
    open fun callEnd(call: Call) {}
    /**
     * Ends a call that failed; its IOException is passed along.
     */
    open fun callFailed(call: Call, ioe: IOException) {}

    /**
     * A fun interface, so a lambda can act as the factory, as the Builder's default does.
     */
    fun interface Factory {
        fun create(call: Call): EventListener
    }

    companion object {
        @JvmField
        val NONE: EventListener = object : EventListener() {}
    }
}
