/*
 * Runs a request over HTTP/3 when the host and the cloud config allow it, and returns null
 * whenever the caller should go over TCP instead. proceed takes a pooled connection or opens one
 * through connect (which may race QUIC against a TCP probe), then exchange drives one stream
 * through Http3Codec. A shared map of free stream slots, guarded by the object's lock in take,
 * give and release, lets one connection per host:port carry several streams. retire moves a
 * connection's slots to the RETIRED list and destructs the connection once every slot is free
 * again.
 */
package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.nearx.okhttp.extension.EventListenerStub
import com.heytap.nearx.okhttp.extension.ExceptionStub
import com.heytap.nearx.okhttp.extension.connection.ConnectionConfig
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfig
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.ResponseAttachInfo
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.internal.connection.Callback
import com.heytap.nearx.okhttp3.internal.connection.ConnectionSpecSelector
import com.heytap.nearx.okhttp3.internal.connection.RaceHelper
import com.heytap.nearx.okhttp3.internal.connection.RaceTask
import com.heytap.nearx.okhttp3.internal.connection.RealConnection
import com.heytap.nearx.okhttp3.internal.connection.ResultTask
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import com.heytap.nearx.okhttp3.internal.http.HttpCodec

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

import okio.Buffer
import okio.buffer

/**
 * The HTTP/3 exchange the client's CallServer step tries first; null means "go over TCP". HTTP/3 is taken for a host that
 * Http3Upgrade allows unless the cloud config says "tcp" for it ("none": no rule) or closes QUIC; "muti_race" races it.
 */
object Http3Exchange {

    /** How long QUIC leads a "muti_race" before TCP starts. */
    private const val RACE_DELAY_MILLIS = 300L

    /** Free stream slots of open connections by "host:port": a connection is listed once per stream it can still take. */
    private val slots = HashMap<String, MutableList<RealConnection>>()

    /** The key of the free slots of connections that take no new streams. */
    private const val RETIRED = ""

    /**
     * Returns null when QUIC is off for this host, when no connection could be made, or when the
     * exchange fails with QuicTimeoutRetryException; any other IOException propagates. Zero-RTT
     * stays on only if both the request and the config allow it, otherwise the chain gets a copy
     * with it turned off.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun proceed(client: OkHttpClient, call: RealCall, request: Request, listener: EventListener): Response? {
        val url = request.url
        val center = client.heyCenter
        val mode = ConnectionConfig.protocol(url.host(), client.heyConfig)
        if (!Http3Upgrade.supportHttp3(url.host()) || mode == ConnectionConfig.TCP ||
            center != null && QuicConfig.isClosedQuic(center.context, center.logger)) return null
        val zeroRtt = request.isZeroRtt() && (center == null || !QuicConfig.isCloseZeroRtt(center.context, center.logger))
        val chain = Chain(client, call, if (zeroRtt == request.isZeroRtt()) request else request.newBuilder().zeroRtt(false).build())
        val sa = call.streamAllocation!!
        val key = "${url.host()}:${url.port()}"
        val reuse = center == null || !QuicConfig.isClosedReuse(center.context, center.logger)
        // A new connection keeps one stream for this request, so it adds maxConcurrentStreams - 1
        // free slots: with a limit of 4, three slots go into the pool.
        val connection = take(key) ?: connect(chain, sa, listener, mode)?.also {
            if (reuse) give(key, it, it.http3!!.maxConcurrentStreams() - 1)
        } ?: return null
        sa.request = request
        sa.connection = connection
        // Http3Codec ends the attempt through this one; constructing it made it the call's, so the retry loop's is put back.
        val codecAllocation = object : StreamAllocation(client, call, listener, sa.address) {
            // After the retry loop's own bookkeeping, a clean finish returns this stream's slot;
            // an error or a noNewStreams request releases it, which can retire and destruct the
            // connection.
            override fun streamFinished(noNewStreams: Boolean, codec: HttpCodec?, bytesRead: Long, e: IOException?) {
                listener.connectionReleased(call, connection)
                sa.streamFinished(noNewStreams, codec, bytesRead, e)
                if (reuse && e == null && !noNewStreams) give(key, connection, 1) else release(key, connection, reuse)
            }
        }
        call.streamAllocation = sa
        return try {
            exchange(chain, sa, codecAllocation, connection)
        } catch (e: IOException) {
            // The stream's slot is given up before the error is reported; after a
            // QuicTimeoutRetryException the connection is cleared so the TCP path starts without
            // it.
            release(key, connection, reuse)
            ExceptionStub.httpStreamFailed(client, call, e)
            if (e !is QuicTimeoutRetryException) throw e
            sa.connection = null
            null
        }
    }

    /**
     * Steps run in order: request headers, then the whole body buffered in memory so its size is
     * known before the codec's stream opens, then response headers, then a response wrapping the
     * codec's body. sa.response is set twice, first with headers only and then with the body.
     */
    private fun exchange(chain: Chain, sa: StreamAllocation, codecAllocation: StreamAllocation, connection: RealConnection): Response {
        val call = chain.call()
        val request = chain.request()
        val listener = sa.eventListener
        call.request().targetIp = connection.route().socketAddress().address.hostAddress
        listener.connectionAcquired(call, connection)
        val codec = Http3Codec(chain, codecAllocation, connection.http3!!, connection.route().retryCount)
        listener.requestHeadersStart(call)
        codec.writeRequestHeaders(request)
        listener.requestHeadersEnd(call, request)
        request.body()?.let { body ->
            listener.requestBodyStart(call)
            val buffer = Buffer().also { body.writeTo(it) }
            val size = buffer.size
            codec.createRequestBody(request, size).buffer().use { it.write(buffer, size) }
            listener.requestBodyEnd(call, size)
        }
        codec.finishRequest()
        listener.requestEnd(call, true)
        listener.responseHeadersStart(call)
        // An empty route list yields null here rather than an empty list.
        val ips = sa.routes.map { it.socketAddress.address.hostAddress }.takeIf { it.isNotEmpty() }
        val response = codec.readResponseHeaders(false)!!.request(request)
            .attachInfo(ResponseAttachInfo(connection.route().socketAddress(), ips)).build()
        sa.response = response
        listener.responseHeadersEnd(call, response, connection)
        return response.newBuilder().body(codec.openResponseBody(response)).build().also { sa.response = it }
    }

    /** A QUIC connection to the first of the host's IPs that answers ("muti_race": raced against TCP), or null for TCP. */
    private fun connect(chain: Chain, sa: StreamAllocation, listener: EventListener, mode: String): RealConnection? {
        val client = sa.client
        val call = chain.call
        val stub = listener as? EventListenerStub
        // At least one route is tried even if the config gives zero or less; with routes [A, B, C]
        // and 2 tries, C is never dialled.
        val tries = maxOf(1, ConnectionConfig.ipConnectTimes(mode, client.heyConfig))
        val timeout = client.connectTimeoutMillis()
        val maxStreams = QuicConfig.getMaxConcurrentStreams(client.heyCenter)
        val host = chain.request().url.host()
        listener.dnsStart(call, host)
        // Routes that failed on earlier attempts of this call are sorted last, so a fresh address
        // is tried first.
        listener.dnsEnd(call, host, sa.findRoutes(chain.request()).map { it.socketAddress.address })
        for (route in sa.routes.take(tries)) {
            sa.route = route
            call.lastRoute = route
            call.connectIpAddress = route.socketAddress().address.hostAddress
            call.connectRouteType = route.dnsType
            stub?.tryRequest(route)
            // In race mode only the first route is used and its outcome is returned directly, win
            // or lose.
            if (mode == ConnectionConfig.MUTI_RACE) {
                return race(chain, route, stub, timeout, maxStreams)?.let { RealConnection(route, Protocol.HTTP_3, null, it) }
            }
            listener.connectStart(call, route.socketAddress(), route.proxy())
            try {
                val h3 = Http3Connection.connect(chain, route, timeout, maxStreams)
                listener.connectEnd(call, route.socketAddress(), route.proxy(), Protocol.HTTP_3)
                return RealConnection(route, Protocol.HTTP_3, null, h3)
            } catch (e: IOException) {
                call.failedRoutes += route.socketAddress()
                listener.connectFailed(call, route.socketAddress(), route.proxy(), Protocol.HTTP_3, e)
            }
        }
        return null
    }

    /** Races QUIC against a TCP connect started [RACE_DELAY_MILLIS] later; the QUIC connection if it answered first. */
    private fun race(chain: Chain, route: Route, stub: EventListenerStub?, timeout: Int, maxStreams: Int): Http3Connection? {
        val call = chain.call()
        var won: Http3Connection? = null
        // The QUIC side stores its connection into won only when its result task runs; a
        // connection whose result the callback refuses is destructed at once.
        val quic = object : RaceTask {
            override fun execute(callback: Callback) {
                stub?.raceQuicStart(call, timeout)
                val h3 = try {
                    Http3Connection.connect(chain, route, timeout, maxStreams)
                } catch (e: IOException) {
                    stub?.raceQuicResult(call, false, e)
                    throw e
                }
                stub?.raceQuicResult(call, true, null)
                val result = object : ResultTask {
                    override fun execute(connectionSpecSelector: ConnectionSpecSelector, pingIntervalMillis: Int, call: Call) {
                        won = h3
                    }
                }
                if (!callback.onResult(result)) h3.destruct()
            }
        }
        // The TCP side is only a probe: its socket is closed right after connecting and its result
        // carries no connection.
        val tcp = object : RaceTask {
            override fun execute(callback: Callback) {
                stub?.raceTcpStart(call)
                val start = System.currentTimeMillis()
                try {
                    Socket().use { it.connect(route.socketAddress(), timeout) }
                } catch (e: IOException) {
                    stub?.raceTcpResult(call, false, e, null, System.currentTimeMillis() - start)
                    throw e
                }
                stub?.raceTcpResult(call, true, null, null, System.currentTimeMillis() - start)
                callback.onResult(ResultTask.EMPTY)
            }
        }
        stub?.raceStart(call)
        return try {
            // won is set only by the QUIC result task, so a TCP win leaves it null and the caller
            // falls back to TCP; a race that throws also yields null.
            RaceHelper().racing(timeout.toLong(), RACE_DELAY_MILLIS, quic, tcp).execute(ConnectionSpecSelector(), 0, call)
            won
        } catch (e: IOException) {
            null
        }
    }

    @Synchronized
    private fun take(key: String): RealConnection? {
        // Slots are popped from the end; an unhealthy connection is put back and retired with all
        // its slots, and the search goes on with what is left.
        val list = slots[key] ?: return null
        while (list.isNotEmpty()) {
            val connection = list.removeAt(list.size - 1)
            if (connection.http3!!.isHealthy()) return connection
            list.add(connection)
            retire(key, connection)
        }
        return null
    }

    @Synchronized
    private fun give(key: String, connection: RealConnection, count: Int) {
        // A connection already in RETIRED gets its slots there instead, so returning its last
        // stream can trigger its destruction.
        val retired = slots[RETIRED]?.any { it === connection } == true
        repeat(count) { slots.getOrPut(if (retired) RETIRED else key) { mutableListOf() }.add(connection) }
        if (retired) retire(key, connection)
    }

    /** Ends a failed stream's hold on [connection]: it takes no new streams and is destructed once no other stream holds it. */
    @Synchronized
    private fun release(key: String, connection: RealConnection, reuse: Boolean) {
        // Without pooling no other stream can hold the connection, so it is destructed right away;
        // otherwise the failed stream's slot joins RETIRED.
        if (!reuse) return connection.http3!!.destruct()
        slots.getOrPut(RETIRED) { mutableListOf() }.add(connection)
        retire(key, connection)
    }

    /** Moves [connection]'s free slots out of [key]'s; once all its slots are free, no stream holds it and it is destructed. */
    private fun retire(key: String, connection: RealConnection) {
        val retired = slots.getOrPut(RETIRED) { mutableListOf() }
        // The predicate adds each matching slot to RETIRED while it is removed from the host's
        // list.
        slots[key]?.removeAll { it === connection && retired.add(it) }
        // Example with a limit of 4: a stream fails while one other is active, so 2 pooled slots
        // plus the freed one make 3 retired; when the other stream ends, give adds its slot, the
        // count reaches 4 and the connection is destructed.
        if (retired.count { it === connection } >= connection.http3!!.maxConcurrentStreams()) {
            retired.removeAll { it === connection }
            connection.http3!!.destruct()
        }
    }

    /** The chain Http3Connection and Http3Codec read: the request and the client's timeouts; it is the last step. */
    private class Chain(private val client: OkHttpClient, val call: RealCall, private val request: Request) : Interceptor.Chain {
        override fun request() = request
        override fun call(): Call = call
        override fun readTimeoutMillis() = client.readTimeoutMillis()
        override fun writeTimeoutMillis() = client.writeTimeoutMillis()
        override fun proceed(request: Request): Response = throw IllegalStateException("the HTTP/3 exchange is the last step")
    }
}
