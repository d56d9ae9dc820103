package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.internal.http.HttpCodec
import java.io.IOException
import javax.net.ssl.SSLSocket

/**
 * One attempt of a call: its address, the routes found for it and the connection it got. Creating one makes it
 * the call's current attempt.
 */
open class StreamAllocation(
    val client: OkHttpClient,
    val call: Call,
    val eventListener: EventListener,
    val address: Address
) {
    @Volatile
    var connection: RealConnection? = null
    /** The routes DNS gave for this attempt, and the one being connected. */
    @Volatile
    internal var routes: List<Route> = emptyList()
    @Volatile
    internal var route: Route? = null
    /** The request on the wire, its response, and its connect/read/write timeouts (ms). */
    internal var request: Request? = null
    internal var response: Response? = null
    internal var timeouts = IntArray(3)
    /** The TLS socket of the connection being made by the client's own TLS context; creation times of the sessions it held for the peer. */
    internal var tlsSocket: SSLSocket? = null
    internal var cachedSessionTimes: List<Long> = emptyList()
    internal var done = false
    internal var error: IOException? = null

    init {
        (call as? RealCall)?.streamAllocation = this
    }

    fun connection(): RealConnection? = connection

    /** Finds this attempt's routes for [request] through the fork's [RouteSelector]; those that failed to connect come last. */
    internal fun findRoutes(request: Request): List<Route> {
        // Unlike init, this requires the call to be a RealCall.
        val failed = (call as RealCall).failedRoutes
        // sortedBy is stable, so DNS order holds within each group; with routes [a, b, c] and a
        // failed, the result is [b, c, a].
        routes = RouteSelector(client, address, request).next().getAll().sortedBy { it.socketAddress in failed }
        return routes
    }

    fun noNewStreams() {
        connection?.noNewExchanges()
    }

    /** The response body of the exchange was read to its end or failed. */
    open fun streamFinished(noNewStreams: Boolean, codec: HttpCodec?, bytesRead: Long, e: IOException?) {
        // The connection stops taking new exchanges before the attempt is released.
        if (noNewStreams) noNewStreams()
        val conn = connection
        // responseBodyEnd fires only on success with a connection; responseEnd always fires, and
        // reports success as e == null.
        if (e == null && conn != null) eventListener.responseBodyEnd(call, bytesRead, conn)
        eventListener.responseEnd(call, e == null, response)
        release(e)
    }

    /** The exchange is over; the call ends once this was its last attempt. */
    internal fun release(e: IOException?) {
        (call as? RealCall)?.exchangeDone(this, e)
    }
}
