// Stand-in for the native (Rust/JNI) QUIC library com.heytap.nearx.net.quic: QuicHelper, Destructor, RustObject and
// the Quic*Exception types, handing QUIC and HTTP/3 on to Netty (netty-codec-http3, netty-codec-native-quic).
package com.heytap.nearx.net.quic

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioDatagramChannel
import io.netty.handler.codec.http3.DefaultHttp3DataFrame
import io.netty.handler.codec.http3.DefaultHttp3HeadersFrame
import io.netty.handler.codec.http3.Http3
import io.netty.handler.codec.http3.Http3ClientConnectionHandler
import io.netty.handler.codec.http3.Http3DataFrame
import io.netty.handler.codec.http3.Http3Exception
import io.netty.handler.codec.http3.Http3Headers
import io.netty.handler.codec.http3.Http3HeadersFrame
import io.netty.handler.codec.http3.Http3RequestStreamInboundHandler
import io.netty.handler.codec.quic.Quic
import io.netty.handler.codec.quic.QuicChannel
import io.netty.handler.codec.quic.QuicException
import io.netty.handler.codec.quic.QuicSslContext
import io.netty.handler.codec.quic.QuicSslContextBuilder
import io.netty.handler.codec.quic.QuicStreamChannel
import io.netty.handler.codec.quic.SslEarlyDataReadyEvent
import io.netty.util.concurrent.DefaultThreadFactory
import io.netty.util.concurrent.Future
import java.io.IOException
import java.lang.ref.Cleaner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManagerFactory
import io.netty.handler.codec.quic.QuicStreamResetException as NettyStreamReset

@Target(AnnotationTarget.FIELD)
annotation class RustObject

open class QuicSocketException(message: String?) : IOException(message)
class QuicSocketTimeoutException(message: String?) : QuicSocketException(message)
class QuicConnectionShutdownException(message: String?) : IOException(message)
class QuicStreamResetException(message: String?) : IOException(message)
class QuicProtocolException(message: String?) : IOException(message)

object Destructor {
    private val cleaner = Cleaner.create()

    fun register(referent: Any, cleanup: Runnable) {
        cleaner.register(referent, cleanup)
    }
}

object QuicHelper {
    /** Certificates to trust instead of the system's; only tests set it (their self-signed server). */
    @Volatile
    var trustedCertificates: Array<X509Certificate>? = null
        set(value) { field = value; sslContexts.clear() }

    private val group = MultiThreadIoEventLoopGroup(1, DefaultThreadFactory("quic", true), NioIoHandler.newFactory())
    private val ids = AtomicLong()
    private val connections = ConcurrentHashMap<Long, Conn>()
    private val streams = ConcurrentHashMap<Long, Stream>()
    private val sslContexts = ConcurrentHashMap<Boolean, QuicSslContext>()
    private val EOF = Any()

    init {
        Quic.ensureAvailability()
    }

    private class Conn(val udp: Channel) {
        lateinit var quic: QuicChannel
        @Volatile var earlyData = false
    }

    private class Stream : Http3RequestStreamInboundHandler() {
        lateinit var channel: QuicStreamChannel
        val events = LinkedBlockingDeque<Any>()
        var pending: ByteBuf? = null

        override fun channelRead(ctx: ChannelHandlerContext, frame: Http3HeadersFrame) { events.add(frame.headers()) }
        override fun channelRead(ctx: ChannelHandlerContext, frame: Http3DataFrame) { events.add(frame.content()) }
        override fun channelInputClosed(ctx: ChannelHandlerContext) { events.add(EOF) }
        override fun channelInactive(ctx: ChannelHandlerContext) { events.add(ClosedChannelException()) }
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) { events.add(cause) }

        /** Next event; EOF and failures stay at the head so later reads see them too. */
        fun next(timeout: Int): Any {
            val event = (if (timeout > 0) events.poll(timeout.toLong(), TimeUnit.MILLISECONDS) else events.take())
                ?: throw QuicSocketTimeoutException("read timed out after $timeout ms")
            if (event === EOF || event is Throwable) events.addFirst(event)
            if (event is Throwable) throw mapped(event)
            return event
        }
    }

    private fun mapped(t: Throwable): IOException = when (val e = if (t is ExecutionException) t.cause ?: t else t) {
        is QuicSocketException, is QuicConnectionShutdownException, is QuicStreamResetException, is QuicProtocolException -> e
        is TimeoutException -> QuicSocketTimeoutException(e.message)
        is NettyStreamReset -> QuicStreamResetException(e.message)
        is ClosedChannelException -> QuicConnectionShutdownException(e.toString())
        is QuicException, is Http3Exception, is SSLException -> QuicProtocolException(e.message)
        else -> QuicSocketException(e.toString())
    }

    private fun <T> await(future: Future<T>, timeout: Int): T = try {
        if (timeout > 0) future.get(timeout.toLong(), TimeUnit.MILLISECONDS) else future.get()
    } catch (e: Exception) {
        throw mapped(e)
    }

    private fun conn(id: Long) = connections[id] ?: throw QuicConnectionShutdownException("no connection $id")
    private fun stream(id: Long) = streams[id] ?: throw QuicStreamResetException("no stream $id")

    private fun sslContext(zeroRtt: Boolean) = sslContexts.getOrPut(zeroRtt) {
        val builder = QuicSslContextBuilder.forClient().applicationProtocols(*Http3.supportedApplicationProtocols()).earlyData(zeroRtt)
        trustedCertificates?.let { certs ->
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            certs.forEachIndexed { i, cert -> store.setCertificateEntry("$i", cert) }
            builder.trustManager(TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(store) })
        }
        builder.build()
    }

    /** QUIC + HTTP/3 handshake to "ip:port" / "[v6]:port" with SNI [hostName]; returns the connection handle. */
    @Throws(IOException::class)
    fun connect(serverAddr: String, hostName: String, timeout: Int, zeroRtt: Boolean): Long {
        val colon = serverAddr.lastIndexOf(':')
        val remote = InetSocketAddress(InetAddress.getByName(serverAddr.substring(0, colon).trim('[', ']')), serverAddr.substring(colon + 1).toInt())
        val ssl = sslContext(zeroRtt)
        val codec = Http3.newQuicClientCodecBuilder()
            .sslEngineProvider { ssl.newEngine(it.alloc(), hostName, remote.port) }
            .maxIdleTimeout(30, TimeUnit.SECONDS)
            .initialMaxData(10_000_000)
            .initialMaxStreamDataBidirectionalLocal(1_000_000)
            .build()
        val bound = Bootstrap().group(group).channel(NioDatagramChannel::class.java).handler(codec).bind(0)
        await(bound, timeout)
        val conn = Conn(bound.channel())
        try {
            conn.quic = await(QuicChannel.newBootstrap(conn.udp).remoteAddress(remote).handler(object : Http3ClientConnectionHandler() {
                override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
                    if (evt is SslEarlyDataReadyEvent) conn.earlyData = true
                    super.userEventTriggered(ctx, evt)
                }
            }).connect(), timeout)
        } catch (e: IOException) {
            conn.udp.close()
            throw e
        }
        return ids.incrementAndGet().also { connections[it] = conn }
    }

    fun isConnectionClosed(conn: Long): Boolean = connections[conn]?.quic?.isActive != true

    fun checkZeroRttEnable(conn: Long): Boolean = connections[conn]?.earlyData == true

    /** "##f0;…;f13;": f0 smoothed RTT ms, f1 cwnd, f2 lost, f3 retrans, f4 lost bytes, f5 received bytes, f6 sent bytes,
     *  f7 received, f8 sent, f9 stream retrans bytes, f10 paths, f11 pmtu, f12 1 if 0-RTT, f13 delivery rate. */
    fun reportInfo(conn: Long): String? {
        val c = connections[conn] ?: return null
        val s = await(c.quic.collectStats(), 3000)
        val p = await(c.quic.collectPathStats(0), 3000)
        return listOf(p.rtt() / 1_000_000, p.cwnd(), s.lost(), s.retrans(), s.lostBytes(), s.recvBytes(), s.sentBytes(),
            s.recv(), s.sent(), s.streamRetransBytes(), s.pathsCount(), p.pmtu(), if (c.earlyData) 1 else 0, p.deliveryRate())
            .joinToString(";", "##", ";")
    }

    /** Opens a request stream and sends HEADERS (FIN when [fin]); returns the stream handle. */
    @Throws(IOException::class)
    fun newStream(conn: Long, headers: Map<String, String>, fin: Boolean, timeout: Int): Long {
        val stream = Stream()
        stream.channel = await(Http3.newRequestStream(conn(conn).quic, stream), timeout)
        val frame = DefaultHttp3HeadersFrame()
        headers.forEach { (k, v) -> frame.headers().add(k, v) }
        await(stream.channel.writeAndFlush(frame), timeout)
        if (fin) await(stream.channel.shutdownOutput(), timeout)
        return ids.incrementAndGet().also { streams[it] = stream }
    }

    /** Blocks for the response HEADERS; the map holds ":status". */
    @Throws(IOException::class)
    fun readResponseHeaders(stream: Long, timeout: Int): Map<String, String> {
        val s = stream(stream)
        while (true) {
            val event = s.next(timeout)
            if (event === EOF) throw QuicProtocolException("stream ended before headers")
            if (event is Http3Headers) return event.associate { it.key.toString() to it.value.toString() }
            (event as ByteBuf).release()
        }
    }

    /** Writes up to buf.limit() body bytes at index 0 without moving buf's position; -1 at the end of the body. */
    @Throws(IOException::class)
    fun readResponseBody(stream: Long, buf: ByteBuffer, timeout: Int): Int {
        val s = stream(stream)
        var chunk = s.pending
        while (chunk == null || !chunk.isReadable) {
            chunk?.release()
            s.pending = null
            when (val event = s.next(timeout)) {
                EOF -> return -1
                is ByteBuf -> chunk = event
                else -> chunk = null // trailers
            }
        }
        val n = minOf(chunk.readableBytes(), buf.limit())
        chunk.readBytes(buf.duplicate().apply { limit(n); position(0) })
        s.pending = chunk
        return n
    }

    /** Sends [len] bytes from index 0 of [buf]; [fin] ends the request body. */
    @Throws(IOException::class)
    fun sendRequestBody(stream: Long, buf: ByteBuffer, len: Int, fin: Boolean, timeout: Int) {
        val ch = stream(stream).channel
        if (len > 0) await(ch.writeAndFlush(DefaultHttp3DataFrame(Unpooled.copiedBuffer(buf.duplicate().apply { limit(len); position(0) }))), timeout)
        if (fin) await(ch.shutdownOutput(), timeout)
    }

    fun rstStream(stream: Long, errorCode: Int) {
        streams[stream]?.channel?.shutdown(errorCode)
    }

    fun freeStream(stream: Long) {
        streams.remove(stream)?.run {
            channel.close()
            pending?.release()
            events.forEach { (it as? ByteBuf)?.release() }
        }
    }

    fun closeConnection(conn: Long) {
        connections.remove(conn)?.run {
            quic.close()
            udp.close()
        }
    }
}
