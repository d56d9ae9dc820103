/*
 * Runs each attempt's HTTP/1.1 or HTTP/2 exchange through a Square OkHttp client. That client uses
 * the fork's connection pool, follows no redirects, does not retry failed connections, and has
 * hooks for DNS, sockets, TLS and events. proceed puts the attempt in a thread-local around
 * Square's synchronous execute. The DNS hook, socket factory and TLS factory run on that same
 * thread, so they find the attempt and use its routes, network channel and timeouts. Events
 * translates Square's listener callbacks for the call's listener, updates the attempt and the
 * call, and reports connect results to the DNS layer.
 */
package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.httpdns.AllNetStat
import com.heytap.nearx.okhttp.extension.DnsStub
import com.heytap.nearx.okhttp.extension.EventListenerStub
import com.heytap.nearx.okhttp.extension.ExceptionStub
import com.heytap.nearx.okhttp.extension.dual.DualNetworkManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsReuseConfig
import com.heytap.nearx.okhttp.extension.util.SSLUtils
import com.heytap.nearx.okhttp.extension.util.TimeoutConfig
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Headers
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.RequestBody
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.ResponseAttachInfo
import com.heytap.nearx.okhttp3.ResponseBody
import com.heytap.nearx.okhttp3.internal.http.RealResponseBody
import okio.BufferedSink
import org.oconscrypt.OpenSSLContextImpl
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The HTTP/1.1 and HTTP/2 exchange, done by Square's OkHttp: its DNS, sockets and events are bridged back to the
 * attempt ([StreamAllocation]) that runs on the calling thread.
 */
internal object SquareExchange {
    /**
     * The attempt running on this thread. Outside proceed it is null, and the hooks fall back to
     * plain behaviour: the fork's DNS, Square's endpoint, and no TLS bookkeeping.
     */
    private val current = ThreadLocal<StreamAllocation>()
    /**
     * Cloud config timeout keys, in the order sa.timeouts uses: connect, read, write.
     */
    private val NAMES = arrayOf("connectTimeout", "readTimeout", "writeTimeout")

    /**
     * The pool is Square's own pool from the fork's ConnectionPool, so both sides see the same
     * connections.
     */
    fun client(client: OkHttpClient): okhttp3.OkHttpClient = okhttp3.OkHttpClient.Builder()
        .apply { client.heyConfig?.let { tlsSessionReuse(this, it) } }
        .connectionPool(client.connectionPool.sq)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .dns(object : okhttp3.Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // With no attempt on this thread, the fork's resolver answers directly.
                val sa = current.get() ?: return client.dns.lookup(hostname)
                // Host resolution goes through the attempt's findRoutes, keeping only the IPs.
                // proceed sets sa.request before execute, so it is present here.
                val addresses = sa.findRoutes(sa.request!!).map { it.socketAddress.address }
                // Square fails a lookup that found nothing without telling dnsEnd: the listener hears it here first
                if (addresses.isEmpty()) sa.eventListener.dnsEnd(sa.call, hostname, addresses)
                return addresses
            }
        })
        .socketFactory(BoundSocketFactory)
        .eventListenerFactory(object : okhttp3.EventListener.Factory {
            override fun create(call: okhttp3.Call) =
                call.request().tag(StreamAllocation::class.java)?.let { Events(it) } ?: okhttp3.EventListener.NONE
        })
        .addInterceptor { chain ->
            val timeouts = chain.request().tag(StreamAllocation::class.java)!!.timeouts
            // Replaces the client-wide timeouts with the attempt's own, in milliseconds: index 0
            // connect, 1 read, 2 write.
            chain.withConnectTimeout(timeouts[0], TimeUnit.MILLISECONDS).withReadTimeout(timeouts[1], TimeUnit.MILLISECONDS)
                .withWriteTimeout(timeouts[2], TimeUnit.MILLISECONDS).proceed(chain.request())
        }
        .build()

    /** TLS through the session-caching context unless the cloud switched reuse off (0); its timeout may come from the cloud. */
    private fun tlsSessionReuse(builder: okhttp3.OkHttpClient.Builder, config: HeyConfig) {
        // A switch value of 0 leaves Square's default TLS setup in place.
        if (TlsReuseConfig.getTlsReuseSwitch(config.context) == 0) return
        val timeout = TlsReuseConfig.getSessionTimeout(config.context)
        // init with a null KeyStore gives the platform's default trust anchors. The first X509
        // manager serves both the context and Square's certificate checks.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        val trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val context = OpenSSLContextImpl().apply { engineInit(null, arrayOf(trustManager), null) }
        // A positive cloud timeout replaces the config's session timeout; zero or a negative value
        // keeps the config's own.
        SSLUtils.installSSLSessionCache(if (timeout > 0) config.copy(sessionTimeoutSecond = timeout) else config, context)
        builder.sslSocketFactory(TlsSocketFactory(context), trustManager)
    }

    /** Sends [request] for the attempt [sa]; a failure before a connection was had is a [RouteException]. */
    fun proceed(call: RealCall, sa: StreamAllocation, request: Request): Response {
        val client = call.client
        // The stub's retry count for the call's last connected route. It is 0 when there is no
        // stub.
        val retryCount = (sa.eventListener as? EventListenerStub)?.retryCount(call.lastRoute) ?: 0
        val defaults = intArrayOf(client.connectTimeoutMillis, client.readTimeoutMillis, client.writeTimeoutMillis)
        // Each timeout comes from cloud config for this retry count, and a non-positive value
        // falls back to the client default. For example, a cloud read timeout of 0 with a client
        // read timeout of 10000 gives 10000.
        sa.timeouts = IntArray(3) {
            TimeoutConfig.timeoutByConfig(client.heyConfig, "tcp", NAMES[it], retryCount).takeIf { t -> t > 0 } ?: defaults[it]
        }
        // Stored on the attempt because the DNS hook, Events and response need the fork's request,
        // not Square's.
        sa.request = request
        val builder = okhttp3.Request.Builder().url(request.url.sq).headers(request.headers.sq)
            .method(request.method, request.body?.let { SquareBody(it) })
            .tag(StreamAllocation::class.java, sa)
        // When a logical domain is set and the caller gave no Host header, the domain becomes the
        // Host.
        if (request.domain != null && request.header("Host") == null) builder.header("Host", request.domain)
        val userAgent = client.heyCenter?.defaultUserAgent
        if (userAgent != null && request.header("User-Agent") == null) builder.header("User-Agent", userAgent)
        val sqCall = client.square.newCall(builder.build())
        // The outer attempt is saved and restored in finally. Once a nested call returns, the
        // outer call's hooks find their own attempt again.
        val outer = current.get() // a call made from inside another call's DNS lookup (HTTP-DNS)
        current.set(sa)
        val sqResponse = try {
            sqCall.execute()
        } catch (e: IOException) {
            // Without an acquired connection no exchange started, so the failure becomes a
            // RouteException that can be tried on another route. Any other IOException passes
            // through unchanged.
            if (sa.connection == null) throw RouteException(e)
            throw e
        } finally {
            current.set(outer)
        }
        // Square's body source is wrapped unread, together with its content type and length, which
        // is -1 when unknown.
        val body = sqResponse.body!!
        return response(sa, sqResponse, RealResponseBody(body.contentType()?.toString(), body.contentLength(), body.source()))
    }

    /**
     * Converts Square's response into the fork's. Header events also call it, with a null body.
     * The last response built is kept on the attempt, so responseBodyEnd reports it.
     */
    private fun response(sa: StreamAllocation, sq: okhttp3.Response, body: ResponseBody?): Response {
        // Every IP held by the attempt's routes. An empty list is stored as null in the attach
        // info.
        val ips = sa.routes.map { it.socketAddress.address.hostAddress }
        return Response.Builder()
            .request(sa.request!!)
            .protocol(Protocol.get(sq.protocol.toString()))
            .code(sq.code)
            .message(sq.message)
            .headers(Headers(sq.headers))
            .body(body)
            .attachInfo(ResponseAttachInfo(sa.connection?.route()?.socketAddress(), ips.takeIf { it.isNotEmpty() }))
            .build()
            .also { sa.response = it }
    }

    /**
     * Adapts the fork's body for Square. A length of -1 leaves Square without a fixed
     * Content-Length.
     */
    private class SquareBody(private val body: RequestBody) : okhttp3.RequestBody() {
        override fun contentType() = body.contentType()?.sq

        override fun contentLength() = body.contentLength()

        override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
    }

    /** Binds each socket to the attempt's network channel and reports when TCP is connected. */
    private object BoundSocketFactory : SocketFactory() {
        /**
         * Returns an unconnected socket. Square calls connect itself, and that is where binding
         * and the target choice happen.
         */
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                val sa = current.get()
                if (sa != null) {
                    // When dual networking is available, the socket is bound, and the channel it
                    // returns replaces the one on the attempt's address.
                    DualNetworkManager.tryGetInstance()?.let { sa.address.network = it.bindSocket(this, sa.address.network) }
                }
                val target = sa?.route?.socketAddress ?: endpoint // the attempt's route: for an IP-literal host it may not be Square's
                super.connect(target, timeout)
                // Reported only inside an attempt, and only for an InetSocketAddress target.
                if (sa != null && target is InetSocketAddress) {
                    sa.eventListener.connectSocketEnd(sa.call, target, Proxy.NO_PROXY)
                }
            }
        }

        override fun createSocket(host: String, port: Int) = open(InetSocketAddress(host, port))
        override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) = open(InetSocketAddress(host, port))
        override fun createSocket(host: InetAddress, port: Int) = open(InetSocketAddress(host, port))
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int) =
            open(InetSocketAddress(address, port))

        /**
         * Socket.connect(address) calls the overridden connect with timeout 0, which means no
         * timeout, so these overloads take the same binding path.
         */
        private fun open(address: InetSocketAddress) = createSocket().apply { connect(address) }
    }

    /**
     * Hands on to the socket factory of the client's TLS [context]. The socket it layers over an attempt's connection is kept on
     * the attempt, with the creation times of the sessions the context's client session cache held for that peer before.
     */
    private class TlsSocketFactory(private val context: OpenSSLContextImpl) : SSLSocketFactory() {
        private val factory = context.engineGetSocketFactory()

        override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites
        /**
         * Square layers TLS over its connected socket here. The creation times of cached sessions
         * are snapshotted before the handshake runs. secureConnectEnd can then tell a resumed
         * session by its creation time being in that snapshot.
         */
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
            val socket = factory.createSocket(s, host, port, autoClose)
            current.get()?.let { sa ->
                val sessions = context.engineGetClientSessionContext()
                // Only sessions for exactly this host and port count.
                sa.cachedSessionTimes = sessions.ids.toList().mapNotNull { sessions.getSession(it) }
                    .filter { it.peerHost == host && it.peerPort == port }.map { it.creationTime }
                sa.tlsSocket = socket as SSLSocket
            }
            return socket
        }

        /**
         * These overloads open their own sockets and record nothing on the attempt.
         */
        override fun createSocket(host: String, port: Int): Socket = factory.createSocket(host, port)
        override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
            factory.createSocket(host, port, localHost, localPort)
        override fun createSocket(host: InetAddress, port: Int): Socket = factory.createSocket(host, port)
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
            factory.createSocket(address, port, localAddress, localPort)
    }

    /** Square's events of one attempt, told to the call's listener in the fork's terms. */
    private class Events(private val sa: StreamAllocation) : okhttp3.EventListener() {
        private val call = sa.call as RealCall
        private val listener = sa.eventListener
        private val stub = listener as? EventListenerStub

        override fun dnsStart(call: okhttp3.Call, domainName: String) = listener.dnsStart(this.call, domainName)

        override fun dnsEnd(call: okhttp3.Call, domainName: String, inetAddressList: List<InetAddress>) =
            listener.dnsEnd(this.call, domainName, inetAddressList)

        override fun connectStart(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            // Square's connect target is matched against the attempt's routes by IP and port.
            // Failing that, the first route findRoutes gives is used, and failing both, a new
            // route is built from Square's target and proxy.
            val route = sa.routes.firstOrNull { it.socketAddress == inetSocketAddress }
                ?: sa.findRoutes(sa.request!!).firstOrNull() // an IP-literal host: Square asked no Dns, the fork's route is chosen here
                ?: com.heytap.nearx.okhttp3.Route(sa.address, proxy, inetSocketAddress)
            sa.route = route
            // The call's last route is what proceed reads to pick the retry count for the next
            // attempt's timeouts.
            this.call.lastRoute = route
            this.call.connectIpAddress = route.socketAddress.address.hostAddress
            this.call.connectRouteType = route.dnsType
            stub?.tryRequest(route)
            listener.connectStart(this.call, route.socketAddress, proxy)
            stub?.log(sa.timeouts[0], stub.retryCount(route), route)
        }

        override fun secureConnectStart(call: okhttp3.Call) = listener.secureConnectStart(this.call)

        override fun secureConnectEnd(call: okhttp3.Call, handshake: okhttp3.Handshake?) {
            val h = handshake?.let { Handshake(it) }
            // 1: the handshake resumed a session the client's session cache held (it keeps that session's creation time); 0: a full one
            val resumed = sa.tlsSocket?.session?.let { if (it.creationTime in sa.cachedSessionTimes) 1 else 0 }
            // Only the stub hears whether the session was resumed. The flag is null when no TLS
            // socket was recorded.
            if (stub != null) stub.secureConnectEnd(this.call, h, resumed) else listener.secureConnectEnd(this.call, h)
        }

        override fun connectEnd(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: okhttp3.Protocol?) {
            // Reported with the attempt's route address, which for an IP-literal host may differ
            // from Square's.
            listener.connectEnd(this.call, sa.route!!.socketAddress, proxy, protocol?.let { Protocol.get(it.toString()) })
            report(null)
        }

        override fun connectFailed(
            call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: okhttp3.Protocol?, ioe: IOException
        ) {
            val address = sa.route!!.socketAddress
            // Marked as failed, so hasMoreRoutes skips this IP in later attempts of the call.
            this.call.failedRoutes += address
            listener.connectFailed(this.call, address, proxy, protocol?.let { Protocol.get(it.toString()) }, ioe)
            report(ioe)
        }

        override fun connectionAcquired(call: okhttp3.Call, connection: okhttp3.Connection) {
            // The pool creates the wrapper on first use and returns the same one afterwards. A
            // non-null sa.connection is what later tells proceed that a connection was had.
            val conn = sa.client.connectionPool.get(connection, sa)
            sa.connection = conn
            // Written on the call's original request, where RequestExtFunc.getTargetIp reads it.
            this.call.request().targetIp = conn.route().socketAddress.address.hostAddress
            listener.connectionAcquired(this.call, conn)
            stub?.log(conn.protocol().toString(), sa.timeouts[1], sa.timeouts[2], stub.retryCount(conn.route()), conn.route())
        }

        override fun connectionReleased(call: okhttp3.Call, connection: okhttp3.Connection) {
            // Nothing is reported if no connection was acquired.
            sa.connection?.let { listener.connectionReleased(this.call, it) }
        }

        override fun requestHeadersStart(call: okhttp3.Call) = listener.requestHeadersStart(this.call)

        override fun requestHeadersEnd(call: okhttp3.Call, request: okhttp3.Request) =
            listener.requestHeadersEnd(this.call, sa.request!!)

        override fun requestBodyStart(call: okhttp3.Call) = listener.requestBodyStart(this.call)

        override fun requestBodyEnd(call: okhttp3.Call, byteCount: Long) = listener.requestBodyEnd(this.call, byteCount)

        /**
         * A failed request write ends the request as unsuccessful, then goes through the stub's
         * and ExceptionStub's stream-failure handling.
         */
        override fun requestFailed(call: okhttp3.Call, ioe: IOException) {
            listener.requestEnd(this.call, false)
            streamFailed(ioe)
        }

        override fun responseHeadersStart(call: okhttp3.Call) {
            // The start of response headers is where the request is counted as sent successfully.
            listener.requestEnd(this.call, true)
            listener.responseHeadersStart(this.call)
        }

        override fun responseHeadersEnd(call: okhttp3.Call, response: okhttp3.Response) {
            // The header event gets a body-less response. It also becomes sa.response until
            // proceed builds the one with the body.
            val converted = response(sa, response, null)
            sa.connection?.let { listener.responseHeadersEnd(this.call, converted, it) }
        }

        override fun responseBodyStart(call: okhttp3.Call) = listener.responseBodyStart(this.call)

        override fun responseBodyEnd(call: okhttp3.Call, byteCount: Long) {
            sa.connection?.let { listener.responseBodyEnd(this.call, byteCount, it) }
            // Reports the response kept on the attempt. Once proceed has returned, that is the
            // full response it built.
            listener.responseEnd(this.call, true, sa.response)
        }

        override fun responseFailed(call: okhttp3.Call, ioe: IOException) {
            listener.responseEnd(this.call, false, null)
            streamFailed(ioe)
        }

        /**
         * Square's end of call releases the attempt, passing the error, or null on success.
         */
        override fun callEnd(call: okhttp3.Call) = sa.release(null)

        override fun callFailed(call: okhttp3.Call, ioe: IOException) = sa.release(ioe)

        private fun streamFailed(e: IOException) {
            stub?.streamFailed(call, e)
            ExceptionStub.httpStreamFailed(sa.client, call, e)
        }

        /** Tells the DNS layer how connecting to the attempt's IP went, for its IP quality. */
        private fun report(e: IOException?) {
            // No connect result is reported when the attempt never chose a route.
            val route = sa.route ?: return
            (sa.client.dns as? DnsStub)?.reportConnectResult(route, AllNetStat(e is SocketTimeoutException, e == null, e?.message))
        }
    }
}
