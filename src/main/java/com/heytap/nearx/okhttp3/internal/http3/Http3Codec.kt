/*
 * Carries one HTTP exchange over an HTTP/3 stream opened on an `Http3Connection`.
 * `writeRequestHeaders` must run first, because it turns the request into a header map and opens
 * the stream that every other method uses. The request body is written to the stream's sink, and
 * response headers are read from the stream's header map. The response body is wrapped so that
 * `streamAllocation` learns when the body is exhausted, closed or fails.
 */
package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.ResponseBody
import com.heytap.nearx.okhttp3.internal.Internal
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import com.heytap.nearx.okhttp3.internal.http.HttpCodec
import com.heytap.nearx.okhttp3.internal.http.HttpHeaders
import com.heytap.nearx.okhttp3.internal.http.RealResponseBody
import com.heytap.nearx.okhttp3.internal.http2.Http2Codec

import java.io.IOException
import java.nio.charset.StandardCharsets

import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import okio.Sink
import okio.Source

internal class Http3Codec(
        private val chain: Interceptor.Chain,
        private val streamAllocation: StreamAllocation,
        private val connection: Http3Connection,
        private val retryCount: Int
) : HttpCodec {

    /**
     * Assigned only in `writeRequestHeaders`. Any earlier use throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var stream: Http3Stream

    override fun cancel() {
        // The check lets a call be cancelled before its headers were written and its stream
        // opened.
        if (::stream.isInitialized) stream.cancel()
    }

    override fun createRequestBody(request: Request, contentLength: Long): Sink {
        // `contentLength` is not used here; body bytes go straight to the stream's sink.
        return stream.sink()
    }

    override fun finishRequest() {
        stream.sink().close()
    }

    override fun flushRequest() {
        stream.sink().flush()
    }

    override fun openResponseBody(response: Response): ResponseBody {
        val eventListener = streamAllocation.eventListener
        val call = streamAllocation.call
        eventListener.responseBodyStart(call)
        val contentType = response.header("Content-Type")
        val contentLength = HttpHeaders.contentLength(response)
        val source = stream.source()
        // The body is wrapped so that end of input, close or a read error is reported to
        // `streamAllocation`.
        return RealResponseBody(contentType, contentLength, StreamFinishingSource(source).buffer())
    }

    override fun readResponseHeaders(expectContinue: Boolean): Response.Builder? {
        val builder = Response.Builder()
            .protocol(Protocol.HTTP_3)
        val headerMap = stream.takeHeaders()
        headerMap.forEach {
            // The `:status` entry, matched ignoring case, becomes the response code, so "200"
            // becomes 200. `toInt` throws `NumberFormatException` on a non-numeric value. Every
            // other entry is copied as a header.
            if (it.key.equals(":status", true)) {
                builder.code(it.value.toInt())
            } else {
                builder.addHeader(it.key, it.value)
            }
        }
        // When the caller expects continue, an interim 100 response returns null instead of a
        // builder.
        if (expectContinue && Internal.instance.code(builder) == 100) return null

        // HTTP/3 carries no reason phrase, so the protocol's string is used as the message.
        builder.message(Protocol.HTTP_3.toString())
        return builder
    }

    override fun writeRequestHeaders(request: Request) {
        val hasRequestBody = request.body() != null
        val requestHeaders = Http2Codec.http2HeadersList(request)
        // Headers that repeat a name are merged into one map entry. Cookie values are joined with
        // "; " and others with ", ", so two `accept` values "a" and "b" become "a, b".
        val headerMap = requestHeaders.groupBy({ it.name.string(StandardCharsets.US_ASCII) }, { it.value.string(StandardCharsets.US_ASCII) })
            .mapValues { it.value.joinToString(if (it.key == "cookie") "; " else ", ") }
        // `outFinished` is true when the request has no body.
        stream = connection.newStream(headerMap, !hasRequestBody, chain)
    }

    private inner class StreamFinishingSource constructor(delegate: Source) :
            ForwardingSource(delegate) {

        /**
         * Counts only positive reads and is passed to `streamFinished`.
         */
        var bytesRead = 0L
        var completed = false

        /**
         * Guards against reporting twice, because end of input, `close` and a read error can each
         * reach here for the same body.
         */
        private fun endOfInput(e: IOException?) {
            if (completed) {
                return
            }
            completed = true
            streamAllocation.streamFinished(false, this@Http3Codec, bytesRead, e)
        }

        override fun close() {
            super.close()
            endOfInput(null)
        }

        @Throws(IOException::class)
        override fun read(sink: Buffer, byteCount: Long): Long {
            return try {
                val read = delegate.read(sink, byteCount)
                if (read > 0) {
                    bytesRead += read
                }
                // -1 means the body is exhausted.
                if (read == -1L) {
                    endOfInput(null)
                }
                read
            } catch (e: IOException) {
                // The error is passed to `streamFinished` and then rethrown to the reader.
                endOfInput(e)
                throw e
            }
        }
    }
}
