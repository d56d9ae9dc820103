/*
 * The caller writes the request headers, streams the body through the returned sink, then flushes
 * or finishes the request. It then reads the response headers, possibly twice when a 100 Continue
 * comes first, and opens the body. cancel aborts the exchange.
 */
package com.heytap.nearx.okhttp3.internal.http

import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.ResponseBody
import okio.Sink
import java.io.IOException

/** Encodes requests and decodes responses of one exchange. */
interface HttpCodec {
    @Throws(IOException::class)
    fun createRequestBody(request: Request, contentLength: Long): Sink

    @Throws(IOException::class)
    fun writeRequestHeaders(request: Request)

    @Throws(IOException::class)
    fun flushRequest()

    @Throws(IOException::class)
    fun finishRequest()

    /** Null when [expectContinue] and the server answered 100. */
    @Throws(IOException::class)
    fun readResponseHeaders(expectContinue: Boolean): Response.Builder?

    @Throws(IOException::class)
    fun openResponseBody(response: Response): ResponseBody

    fun cancel()
}
