package com.heytap.nearx.okhttp3

import com.heytap.nearx.okhttp3.internal.connection.RealConnection
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import java.net.InetSocketAddress
import java.util.WeakHashMap

/** The pool of reusable connections; Square's pool does the keeping. */
class ConnectionPool internal constructor(internal val sq: okhttp3.ConnectionPool) {
    constructor() : this(okhttp3.ConnectionPool())

    /**
     * Keyed by Square's connection, so every attempt that gets the same connection shares one
     * RealConnection.
     */
    private val connections = WeakHashMap<okhttp3.Connection, RealConnection>()

    /** The connection standing for Square's [connection], made on its first use by [attempt]. */
    internal fun get(connection: okhttp3.Connection, attempt: StreamAllocation): RealConnection = synchronized(connections) {
        connections.getOrPut(connection) {
            val socketAddress = connection.socket().remoteSocketAddress as InetSocketAddress // an IP-literal host's may not be Square's
            // The attempt's own route is kept when it points at the socket's peer, so its dnsType
            // and retryCount carry over. Otherwise a fresh route is made.
            val route = attempt.route?.takeIf { it.socketAddress == socketAddress }
                ?: Route(attempt.address, connection.route().proxy, socketAddress)
            RealConnection(route, Protocol.get(connection.protocol().toString()), connection)
        }
    }

    /** Takes [connection] out of reuse; it is closed when idle. */
    fun evict(connection: RealConnection?) {
        connection?.noNewExchanges()
    }
}
