package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.internal.http3.Http3Connection
import java.lang.ref.WeakReference

/** A connection: a Square TCP connection, or an HTTP/3 one. */
class RealConnection internal constructor(
    private val route: Route,
    private val protocol: Protocol,
    sq: okhttp3.Connection?,
    internal val http3: Http3Connection? = null
) : Connection {
    /** Weak, so that the pool's map from Square's connections to these can let them go. */
    private val sqRef = WeakReference(sq)

    override fun route(): Route = route

    override fun protocol(): Protocol = protocol

    fun getQuicReportInfo(): String = http3?.getQuicReportInfo() ?: ""

    /** No further exchanges go on this connection; the pool closes it once idle. */
    internal fun noNewExchanges() {
        val c = sqRef.get() as? okhttp3.internal.connection.RealConnection ?: return
        synchronized(c) { c.noNewExchanges = true }
    }

    override fun toString() = "Connection{$route, $protocol}"
}
