/*
 * Runs an HTTP/3 server over QUIC with Netty for the tests. The constructor binds a UDP channel on
 * 127.0.0.1. Every QUIC connection gets an HTTP/3 connection handler, which gives each request
 * stream its own Handler. A Handler collects one stream's request line and body, and it answers
 * once the client closes its side. Bodies are put into the shared bodies queue for the test to
 * poll. close releases the channel and the event loop group, so use blocks end the server.
 */
package com.heytap.nearx.okhttp3.internal.http3

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioDatagramChannel
import io.netty.handler.codec.http3.DefaultHttp3DataFrame
import io.netty.handler.codec.http3.DefaultHttp3HeadersFrame
import io.netty.handler.codec.http3.Http3
import io.netty.handler.codec.http3.Http3DataFrame
import io.netty.handler.codec.http3.Http3HeadersFrame
import io.netty.handler.codec.http3.Http3RequestStreamInboundHandler
import io.netty.handler.codec.http3.Http3ServerConnectionHandler
import io.netty.handler.codec.quic.InsecureQuicTokenHandler
import io.netty.handler.codec.quic.QuicChannel
import io.netty.handler.codec.quic.QuicSslContextBuilder
import io.netty.handler.codec.quic.QuicStreamChannel
import io.netty.handler.ssl.util.SelfSignedCertificate
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * HTTP/3 server on 127.0.0.1 (UDP [port]) with a self-signed certificate for [host]; answers "h3 METHOD PATH", records request
 * bodies. "/slow" is answered "part1", then "part2" 1 s later; "/reset" resets its stream.
 */
class H3Server(port: Int, host: String) : Closeable {
    /**
     * Made for the given host. Tests give this certificate to the client as trusted, and the
     * server's SSL context uses its key.
     */
    val cert = SelfSignedCertificate(host)
    /**
     * Bodies are added on the event loop thread and read on the test thread, so a blocking queue
     * is used.
     */
    val bodies = LinkedBlockingQueue<String>()
    /**
     * A single event loop thread, so all stream handlers and the delayed second part of /slow run
     * on it.
     */
    private val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
    private val channel: Channel
    /**
     * The port actually bound. It differs from the argument when 0 asks for any free port.
     */
    val port: Int

    init {
        // Offers HTTP/3's ALPN names so the client and server agree on h3 during the handshake.
        val ssl = QuicSslContextBuilder.forServer(cert.key(), null, cert.cert())
            .applicationProtocols(*Http3.supportedApplicationProtocols()).build()
        // Flow-control and stream limits are set well above the test bodies, and connections idle
        // for 5 s are closed.
        val codec = Http3.newQuicServerCodecBuilder().sslContext(ssl).maxIdleTimeout(5, TimeUnit.SECONDS)
            .initialMaxData(10_000_000).initialMaxStreamDataBidirectionalLocal(1_000_000)
            .initialMaxStreamDataBidirectionalRemote(1_000_000).initialMaxStreamsBidirectional(100)
            .tokenHandler(InsecureQuicTokenHandler.INSTANCE)
            .handler(object : ChannelInitializer<QuicChannel>() {
                override fun initChannel(ch: QuicChannel) {
                    ch.pipeline().addLast(Http3ServerConnectionHandler(object : ChannelInitializer<QuicStreamChannel>() {
                        override fun initChannel(ch: QuicStreamChannel) { ch.pipeline().addLast(Handler()) }
                    }))
                }
            }).build()
        // sync blocks until the bind is done, so the port can be read on the next line.
        channel = Bootstrap().group(group).channel(NioDatagramChannel::class.java).handler(codec)
            .bind(InetSocketAddress("127.0.0.1", port)).sync().channel()
        this.port = (channel.localAddress() as InetSocketAddress).port
    }

    private inner class Handler : Http3RequestStreamInboundHandler() {
        /**
         * Set from the headers frame as "h3 METHOD PATH". It is also the reply body for ordinary
         * paths.
         */
        private var line = ""
        private val body: ByteBuf = Unpooled.buffer()

        override fun channelRead(ctx: ChannelHandlerContext, frame: Http3HeadersFrame) {
            line = "h3 ${frame.headers().method()} ${frame.headers().path()}"
        }

        override fun channelRead(ctx: ChannelHandlerContext, frame: Http3DataFrame) {
            // The bytes are copied into this stream's buffer and the frame is released, because
            // Netty frames are reference counted.
            body.writeBytes(frame.content())
            frame.release()
        }

        /**
         * Runs once the client has finished sending, so the body is complete before it is
         * recorded.
         */
        override fun channelInputClosed(ctx: ChannelHandlerContext) {
            if (body.isReadable) bodies.add(body.toString(Charsets.UTF_8))
            // /reset aborts the stream with an error code instead of replying, so the client sees
            // a failure for this stream only.
            if (line.endsWith(" /reset")) {
                (ctx.channel() as QuicStreamChannel).shutdown(0x10c)
                return
            }
            val parts = if (line.endsWith(" /slow")) listOf("part1", "part2") else listOf(line)
            val headers = DefaultHttp3HeadersFrame()
            // content-length is the sum of the parts, for example 5 + 5 = 10 for /slow, so the
            // client expects a body that spans both writes.
            headers.headers().status("200").add("content-type", "text/plain").addInt("content-length", parts.sumOf { it.length })
            // The headers are written without a flush. The next writeAndFlush sends them together
            // with the first data.
            ctx.write(headers)
            val data = { part: String -> DefaultHttp3DataFrame(Unpooled.copiedBuffer(part, Charsets.UTF_8)) }
            // For a single part, the output is shut down once the write completes, which ends the
            // response. let { } turns the expression into Unit so it can be returned.
            if (parts.size == 1) return ctx.writeAndFlush(data(line)).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT).let { }
            ctx.writeAndFlush(data(parts[0]))
            // The second part goes out 1 s later on the event loop, and only then is the output
            // shut down.
            ctx.executor().schedule({ ctx.writeAndFlush(data(parts[1])).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT) }, 1, TimeUnit.SECONDS)
        }
    }

    override fun close() {
        // Waits for the channel to close, then stops the event loop with no quiet period and at
        // most 1 s to finish.
        channel.close().sync()
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS)
    }
}
