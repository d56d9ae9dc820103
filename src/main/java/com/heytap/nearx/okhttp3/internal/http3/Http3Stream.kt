/*
 * Wraps one native QUIC stream handle so the HTTP layer can read response headers, read the
 * response body through an okio Source and write the request body through an okio Sink. Headers
 * come from takeHeaders and body bytes from source(), and both pull from the same stream handle
 * through QuicHelper. Each native call passes this object's read or write timeout in milliseconds.
 * Every QUIC failure is rethrown as an okhttp type: shutdown becomes ConnectionShutdownException,
 * a reset becomes StreamResetException, and timeout, protocol and socket errors become
 * QuicTimeoutRetryException with the original as cause.
 */
package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.nearx.net.quic.QuicConnectionShutdownException
import com.heytap.nearx.net.quic.QuicHelper
import com.heytap.nearx.net.quic.QuicProtocolException
import com.heytap.nearx.net.quic.QuicSocketException
import com.heytap.nearx.net.quic.QuicSocketTimeoutException
import com.heytap.nearx.net.quic.QuicStreamResetException
import com.heytap.nearx.net.quic.RustObject
import com.heytap.nearx.okhttp3.internal.http2.ConnectionShutdownException
import com.heytap.nearx.okhttp3.internal.http2.ErrorCode
import com.heytap.nearx.okhttp3.internal.http2.StreamResetException

import java.io.IOException
import java.nio.ByteBuffer

import okio.AsyncTimeout
import okio.Buffer
import okio.Sink
import okio.Source
import okio.Timeout

/**
 * stream is an opaque native handle passed to every QuicHelper call; outFinished set to true turns
 * the sink's write, flush and close into no-ops.
 */
class Http3Stream internal constructor(private val connection: Http3Connection, @field:RustObject private val stream: Long, private val outFinished: Boolean, private val readTimeoutMillis: Int, private val writeTimeoutMillis: Int) {

    private val source: FramingSource = FramingSource()
    private val sink: FramingSink = FramingSink()
    private val readTimeout: StreamTimeout = StreamTimeout()
    private val writeTimeout: StreamTimeout = StreamTimeout()

    @Throws(IOException::class)
    fun cancel() {
        // Only asks the native layer to reset the stream; the source and sink flags are left as
        // they are.
        QuicHelper.rstStream(stream, 0x100)
    }

    fun sink(): Sink {
        return sink
    }

    fun source(): Source {
        return source
    }

    @Throws(IOException::class)
    fun takeHeaders(): Map<String, String> {
        try {
            // Blocks up to readTimeoutMillis for the header block; because the result is a Map,
            // each header name carries a single value.
            return QuicHelper.readResponseHeaders(stream, readTimeoutMillis)
        } catch (e: QuicConnectionShutdownException) {
            throw ConnectionShutdownException().also { it.initCause(e) }
        } catch (e: QuicStreamResetException) {
            // A reset before headers arrive is reported as REFUSED_STREAM, while the body paths
            // report a reset as CANCEL.
            throw StreamResetException(ErrorCode.REFUSED_STREAM)
        } catch (e: QuicSocketTimeoutException) {
            throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
        } catch (e: QuicProtocolException){
            throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
        } catch (e: QuicSocketException){
            throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
        }
    }

    private inner class FramingSource internal constructor() : Source {
        /**
         * Direct buffer handed to the native read; its capacity caps what one read() call can
         * return, whatever byteCount asks for.
         */
        private val readBuffer: ByteBuffer = ByteBuffer.allocateDirect(262144)
        /**
         * Set once the native read reports end of stream, so later reads return -1 without calling
         * native code.
         */
        var finished: Boolean = false
        private var closed: Boolean = false

        override fun close() {
            // Only marks the source closed and drops buffered state; the stream is not reset, and
            // a later read throws.
            closed = true
            readBuffer.clear()
        }

        override fun read(sink: Buffer, byteCount: Long): Long {

            if (closed) throw IOException("stream closed")
            if (finished) return -1

            var toRead = byteCount
            if (toRead > 0) {
                readBuffer.clear()
                // Each call does at most one native read with limit min(byteCount, capacity):
                // byteCount 8192 gives limit 8192, byteCount 1000000 gives limit 262144.
                readBuffer.limit(minOf(toRead, readBuffer.capacity().toLong()).toInt())
                try {
                    val readLen = QuicHelper.readResponseBody(stream, readBuffer, readTimeoutMillis)
                    if (readLen != -1) {
                        toRead -= readLen.toLong()
                        // Limit becomes readLen and position 0, so sink.write copies exactly the
                        // bytes just read.
                        readBuffer.limit(readLen).rewind()
                        sink.write(readBuffer)
                    } else {
                        finished = true
                        // toRead still equals byteCount here, so this returns 0 rather than -1;
                        // the -1 comes from the next call through finished.
                        return byteCount - toRead
                    }
                } catch (e: QuicConnectionShutdownException) {
                    throw ConnectionShutdownException().also { it.initCause(e) }
                } catch (e: QuicStreamResetException) {
                    throw StreamResetException(ErrorCode.CANCEL)
                } catch (e: QuicSocketTimeoutException) {
                    throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
                }catch (e: QuicProtocolException) {
                    throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
                }catch (e: QuicSocketException) {
                    throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
                }
            }
            // Returns the bytes copied; a byteCount of 0 or less skips the native call and returns
            // 0.
            return byteCount - toRead
        }

        override fun timeout(): Timeout {
            return readTimeout
        }
    }

    private inner class FramingSink internal constructor() : Sink {
        /**
         * Staging buffer; each emit sends the bytes from position 0 up to its limit.
         */
        private val writeBuffer: ByteBuffer = ByteBuffer.allocateDirect(8 * 1024)
        var finished: Boolean = outFinished
        private var closed: Boolean = false

        init {
            // rewind then flip leaves both position and limit at 0, so the buffer starts empty.
            writeBuffer.rewind().flip()
        }

        @Throws(IOException::class)
        private fun emit() {
            if (closed) throw IOException("stream closed")
            try {
                // Sends limit() bytes without the end-of-stream flag.
                QuicHelper.sendRequestBody(stream, writeBuffer, writeBuffer.limit(), false, writeTimeoutMillis)
            } catch (e: QuicConnectionShutdownException) {
                throw ConnectionShutdownException().also { it.initCause(e) }
            } catch (e: QuicStreamResetException) {
                throw StreamResetException(ErrorCode.CANCEL)
            } catch (e: QuicSocketTimeoutException) {
                throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
            }catch (e: QuicProtocolException) {
                throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
            }catch (e: QuicSocketException) {
                throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
            }
            // Empties the buffer again, so a flush with nothing staged sends zero bytes.
            writeBuffer.rewind().flip()
        }

        override fun close() {

            if (finished || closed) return
            closed = true
            // Empties the buffer so the final send carries no data, only the end-of-stream flag.
            writeBuffer.rewind().flip()
            try {
                QuicHelper.sendRequestBody(stream, writeBuffer, writeBuffer.limit(), true, writeTimeoutMillis)
            } catch (e: QuicConnectionShutdownException) {
                throw ConnectionShutdownException().also { it.initCause(e) }
            } catch (e: QuicStreamResetException) {
                throw StreamResetException(ErrorCode.CANCEL)
            } catch (e: QuicSocketTimeoutException) {
                throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
            }catch (e: QuicProtocolException) {
                throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
            }catch (e: QuicSocketException) {
                throw QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT).also { it.initCause(e) }
            }
        }

        override fun flush() {
            if (finished) return
            emit()
        }

        override fun timeout(): Timeout {
            return writeTimeout
        }

        override fun write(source: Buffer, byteCount: Long) {
            if (finished) return
            var toWrite = byteCount
            // Each round copies whatever source.read fits into the 8192-byte buffer and sends it
            // at once, so nothing stays staged between calls.
            while (toWrite > 0) {
                writeBuffer.clear()
                val readLen = source.read(writeBuffer)
                // flip sets the limit to the bytes just copied and the position to 0, ready for
                // emit.
                writeBuffer.flip().rewind()
                // Stops when the source buffer has nothing more to give.
                if (readLen <= 0) break
                emit()
                toWrite -= readLen.toLong()
            }
        }
    }

    /**
     * timedOut does nothing, and the exception it builds only wraps the given cause.
     */
    private inner class StreamTimeout : AsyncTimeout() {
        override fun newTimeoutException(cause: IOException?): IOException {
            return IOException(cause)
        }

        override fun timedOut() {
        }
    }
}
