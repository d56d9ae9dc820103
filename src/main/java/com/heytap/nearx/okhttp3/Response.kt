/*
 * An HTTP response built through Builder. Its ResponseAttachInfo carries the peer socket address,
 * the IPs DNS gave and the call's timings. newBuilder carries over every field by reference: the
 * same body and the same attach info object. So timings set on a copy's attach info are seen by
 * the original, and closing either response closes the one body. close goes to the body and fails
 * when there is none.
 */
package com.heytap.nearx.okhttp3

import com.heytap.common.bean.CallTimeStat
import java.io.Closeable
import java.net.InetSocketAddress

/** An HTTP response. Its [body] is a one-shot stream that must be closed. */
class Response internal constructor(builder: Builder) : Closeable {
    val request: Request = checkNotNull(builder.request) { "request == null" }
    val protocol: Protocol = checkNotNull(builder.protocol) { "protocol == null" }
    val code: Int = builder.code
    val message: String = builder.message
    val headers: Headers = Headers(builder.headers.build())
    val body: ResponseBody? = builder.body
    val attachInfo: ResponseAttachInfo = builder.attachInfo

    fun request(): Request = request
    fun protocol(): Protocol = protocol
    fun code(): Int = code
    fun headers(): Headers = headers
    fun header(name: String): String? = headers[name]
    fun body(): ResponseBody? = body
    fun newBuilder(): Builder = Builder(this)

    override fun close() {
        // Throws IllegalStateException for a response built without a body, such as the
        // header-only responses the exchange builds for listener events.
        checkNotNull(body) { "response is not eligible for a body and must not be closed" }.close()
    }

    override fun toString() = "Response{protocol=$protocol, code=$code, message=$message, url=${request.url}}"

    open class Builder {
        internal var request: Request? = null
        internal var protocol: Protocol? = null
        /**
         * -1 means no code was set. build rejects any negative code, so one must be given.
         */
        internal var code = -1
        internal var message = ""
        internal var headers: okhttp3.Headers.Builder
        internal var body: ResponseBody? = null
        /**
         * A fresh builder gets its own attach info with no address and no IPs.
         */
        internal var attachInfo = ResponseAttachInfo()

        constructor() {
            headers = okhttp3.Headers.Builder()
        }

        internal constructor(response: Response) {
            request = response.request
            protocol = response.protocol
            code = response.code
            message = response.message
            headers = response.headers.sq.newBuilder()
            body = response.body
            // The same object, not a copy, so timing updates are shared with the source response.
            attachInfo = response.attachInfo
        }

        open fun request(request: Request) = apply { this.request = request }
        open fun protocol(protocol: Protocol) = apply { this.protocol = protocol }
        open fun code(code: Int) = apply { this.code = code }
        open fun message(message: String) = apply { this.message = message }
        open fun addHeader(name: String, value: String) = apply { headers.add(name, value) }
        open fun headers(headers: Headers) = apply { this.headers = headers.sq.newBuilder() }
        open fun body(body: ResponseBody?) = apply { this.body = body }
        open fun attachInfo(attachInfo: ResponseAttachInfo) = apply { this.attachInfo = attachInfo }

        open fun build(): Response {
            // For example, a builder that never had code() called still holds -1 and fails here.
            check(code >= 0) { "code < 0: $code" }
            return Response(this)
        }
    }
}

/** What the exchange learnt about where a response came from, and the call's timings. */
class ResponseAttachInfo(
    private val socketAddress: InetSocketAddress? = null,
    private val resolvedIps: List<String>? = null
) {
    /**
     * Volatile, so a stat set on one thread is visible to readers on another without locking.
     */
    @Volatile
    private var timeStat = CallTimeStat()

    fun timeStat(): CallTimeStat = timeStat

    /** Keeps [stat] as the call's timings; null keeps the ones held. */
    fun setTimeStat(stat: CallTimeStat?) {
        // A null stat is ignored, so a caller without timings cannot wipe out the ones already
        // held.
        if (stat != null) timeStat = stat
    }

    fun socketAddress(): InetSocketAddress? = socketAddress

    /** The IP the response came from. */
    fun connectIpAddress(): String? = socketAddress?.address?.hostAddress

    /** The IPs DNS gave for the host. */
    fun resolvedIps(): List<String>? = resolvedIps
}
