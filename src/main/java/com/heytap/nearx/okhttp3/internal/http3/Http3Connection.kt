/*
 * Wraps a native QUIC connection handle, held as a `Long` and passed to `QuicHelper`, and opens
 * HTTP/3 streams on it. `connect` turns the route into "ip:port" text, connects through
 * `QuicHelper`, and records the 0-RTT and stream-limit settings. `newStream` opens a stream and
 * registers a `StreamDestructor` for its id. Both translate QUIC exceptions in the same way:
 * shutdown becomes `ConnectionShutdownException`, reset becomes `StreamResetException` with
 * `REFUSED_STREAM`, and timeout, protocol and socket errors become `QuicTimeoutRetryException`.
 * The state accessors are synchronized on the instance.
 */
package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.common.g.IpUtil
import com.heytap.nearx.net.quic.Destructor
import com.heytap.nearx.net.quic.QuicConnectionShutdownException
import com.heytap.nearx.net.quic.QuicHelper
import com.heytap.nearx.net.quic.QuicProtocolException
import com.heytap.nearx.net.quic.QuicSocketException
import com.heytap.nearx.net.quic.QuicSocketTimeoutException
import com.heytap.nearx.net.quic.QuicStreamResetException
import com.heytap.nearx.net.quic.RustObject
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.internal.http2.ConnectionShutdownException
import com.heytap.nearx.okhttp3.internal.http2.ErrorCode
import com.heytap.nearx.okhttp3.internal.http2.StreamResetException

import java.io.IOException

import kotlin.jvm.JvmStatic

/**
 * `connection` is the native handle that every `QuicHelper` call here receives.
 */
internal class Http3Connection private constructor(@RustObject private val connection: Long) {
    /**
     * Records whether the request asked for 0-RTT at connect time. This differs from
     * `checkZeroRttEnable`, which asks `QuicHelper`.
     */
    private var isZeroRttConfig: Boolean = false

    /**
     * Starts at 1 and is overwritten by `connect` with the caller's value.
     */
    private var maxConcurrentStreams: Int = 1

    fun getConnectId(): Long {
        return connection
    }

    @Synchronized
    fun cancel() {
    }

    @Synchronized
    fun isHealthy(): Boolean {
        // Reports healthy for as long as `QuicHelper` does not say the handle is closed.
        return !QuicHelper.isConnectionClosed(connection)
    }

    @Synchronized
    fun close(app: Boolean, errorCode: Long) {
    }

    @Synchronized
    fun destruct() {
        // Runs `ConnectionDestructor` directly on the handle while holding the instance lock.
        ConnectionDestructor(connection).run()
    }

    @Synchronized
    fun checkZeroRttEnable(): Boolean {
        return QuicHelper.checkZeroRttEnable(connection)
    }

    @Synchronized
    fun getQuicReportInfo(): String? {
        return QuicHelper.reportInfo(connection)
    }

    @Synchronized
    fun get0RttConfig(): Boolean {
        return isZeroRttConfig
    }

    @Synchronized
    fun maxConcurrentStreams(): Int {
        return maxConcurrentStreams
    }

    @Throws(IOException::class)
    fun newStream(
        requestHeaders: Map<String, String>,
        outFinished: Boolean,
        chain: Interceptor.Chain
    ): Http3Stream {
        // The chain's read and write timeouts are handed to the new stream.
        val readTimeoutMillis = chain.readTimeoutMillis()
        val writeTimeoutMillis = chain.writeTimeoutMillis()
        return try {
            val streamId = QuicHelper.newStream(connection, requestHeaders, outFinished, 3000)
            val stream = Http3Stream(
                this, streamId, outFinished,
                readTimeoutMillis, writeTimeoutMillis
            )
            // Ties a `StreamDestructor` for this stream id to the stream object through
            // `Destructor`.
            Destructor.register(stream, StreamDestructor(streamId))
            stream
        } catch (e: QuicConnectionShutdownException) {
            val exception = ConnectionShutdownException()
            exception.initCause(e)
            throw exception
        } catch (e: QuicStreamResetException) {
            // The reset is always reported as `REFUSED_STREAM`, and the original exception is not
            // attached as the cause.
            throw StreamResetException(ErrorCode.REFUSED_STREAM)
        } catch (e: QuicSocketTimeoutException) {
            // Timeout, protocol and socket failures, handled in the three branches below, all
            // become `QuicTimeoutRetryException` with `QUIC_TIMEOUT`, the original message, and
            // the original exception as the cause.
            val exception = QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT, e.message)
            exception.initCause(e)
            throw exception
        } catch (e: QuicProtocolException) {
            val exception = QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT, e.message)
            exception.initCause(e)
            throw exception
        } catch (e: QuicSocketException) {
            val exception = QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT, e.message)
            exception.initCause(e)
            throw exception
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun connect(
            chain: Interceptor.Chain,
            route: Route,
            timeout: Int,
            maxConcurrentStreams: Int
        ): Http3Connection {
            val host = route.socketAddress().address.hostAddress
            val ip = if (IpUtil.isIpv4(host)) "$host:" else "[$host]:"
            val port = route.address().url().port()
            val serverAddr = "$ip$port"
            // The URL's host name is passed to `QuicHelper` alongside the resolved address.
            val hostName = route.address().url().host()
            return try {
                // Whether to use 0-RTT is decided per request and kept for `get0RttConfig`.
                val zeroRttConfig: Boolean = chain.request().isZeroRtt()
                val connection = QuicHelper.connect(serverAddr, hostName, timeout, zeroRttConfig)
                Http3Connection(
                    connection
                ).apply {
                    // The settings are set after construction because the private constructor
                    // takes only the handle.
                    isZeroRttConfig = zeroRttConfig
                    this.maxConcurrentStreams = maxConcurrentStreams
                }
            } catch (e: QuicConnectionShutdownException) {
                val exception = ConnectionShutdownException()
                exception.initCause(e)
                throw exception
            } catch (e: QuicStreamResetException) {
                throw StreamResetException(ErrorCode.REFUSED_STREAM)
            } catch (e: QuicSocketTimeoutException) {
                val exception = QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT, e.message)
                exception.initCause(e)
                throw exception
            } catch (e: QuicProtocolException) {
                val exception = QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT, e.message)
                exception.initCause(e)
                throw exception
            } catch (e: QuicSocketException) {
                val exception = QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT, e.message)
                exception.initCause(e)
                throw exception
            }
        }
    }
}
