/*
 * An HTTP request plus client-specific hints: a logical domain, a pinned IP, a network channel and
 * a zero-RTT flag, all set through Builder. Build copies the builder's headers into a new Headers,
 * so later builder edits do not reach a built request. The tag map, however, is handed over by
 * reference. A Builder from newBuilder therefore writes into the original request's map. Build
 * always makes sure a RequestAttachInfo tag exists.
 */
package com.heytap.nearx.okhttp3

import com.heytap.common.a.RequestAttachInfo
import com.heytap.common.a.NetworkType

/**
 * An HTTP request. Its tags are one mutable store shared by every copy made with [newBuilder], and always hold
 * the attach info [RequestAttachInfo] that the retry hooks count in.
 */
class Request internal constructor(builder: Builder) {
    /**
     * Building without a URL fails with IllegalStateException.
     */
    val url: HttpUrl = checkNotNull(builder.url) { "url == null" }
    val method: String = builder.method
    val headers: Headers = Headers(builder.headers.build())
    val body: RequestBody? = builder.body
    internal val tags: MutableMap<Class<*>, Any> = builder.tags
    /** The logical host when the URL holds an IP. */
    val domain: String? = builder.domain
    /** A pinned target IP: DNS is skipped. */
    val ip: String? = builder.ip
    private val networkType: NetworkType = builder.networkType
    private val zeroRtt: Boolean = builder.zeroRtt
    @Volatile
    private var requestId: String? = null
    /** The IP the call connected to (RequestExtFunc.setTargetIP). */
    @Volatile
    internal var targetIp: String? = null

    /**
     * getOrPut keeps an attach info that is already there. A request rebuilt from another one
     * keeps its retry state, while a fresh Builder starts with a new one.
     */
    init {
        tags.getOrPut(RequestAttachInfo::class.java) { RequestAttachInfo() }
    }

    fun url(): HttpUrl = url
    fun method(): String = method
    fun headers(): Headers = headers
    fun header(name: String): String? = headers[name]
    fun body(): RequestBody? = body
    /**
     * Returns null when no tag is stored under type.
     */
    fun <T> tag(type: Class<out T>): T? = type.cast(tags[type])
    fun networkType(): NetworkType = networkType
    fun isZeroRtt(): Boolean = zeroRtt
    fun setRequestId(id: String?) {
        requestId = id
    }
    fun newBuilder(): Builder = Builder(this)

    override fun toString() = "Request{method=$method, url=$url}"

    open class Builder {
        internal var url: HttpUrl? = null
        internal var method = "GET"
        internal var headers: okhttp3.Headers.Builder
        internal var body: RequestBody? = null
        internal var tags: MutableMap<Class<*>, Any>
        internal var domain: String? = null
        internal var ip: String? = null
        internal var networkType = NetworkType.DEFAULT
        internal var zeroRtt = false

        constructor() {
            headers = okhttp3.Headers.Builder()
            tags = java.util.concurrent.ConcurrentHashMap()
        }

        internal constructor(request: Request) {
            url = request.url
            method = request.method
            // Square's newBuilder gives an independent header builder, so header edits on the copy
            // leave this request alone.
            headers = request.headers.sq.newBuilder()
            body = request.body
            // The same map instance, not a copy, which is why tags are shared between the request
            // and its copies.
            tags = request.tags
            domain = request.domain
            ip = request.ip
            networkType = request.networkType
            zeroRtt = request.zeroRtt
        }

        open fun url(url: HttpUrl) = apply { this.url = url }

        /**
         * Strings that do not parse as an http or https URL fail here with
         * IllegalArgumentException, not at build.
         */
        open fun url(url: String) = url(HttpUrl.parse(url) ?: throw IllegalArgumentException("unexpected url: $url"))

        /**
         * Replaces every value already held under the name, while addHeader appends another one.
         */
        open fun header(name: String, value: String) = apply { headers[name] = value }

        open fun addHeader(name: String, value: String) = apply { headers.add(name, value) }

        open fun removeHeader(name: String) = apply { headers.removeAll(name) }

        open fun headers(headers: Headers) = apply { this.headers = headers.sq.newBuilder() }

        open fun post(body: RequestBody) = method("POST", body)

        /**
         * No check ties the body to the method. A null body clears any earlier one.
         */
        open fun method(method: String, body: RequestBody?) = apply {
            require(method.isNotEmpty()) { "method.length() == 0" }
            this.method = method
            this.body = body
        }

        /**
         * The ConcurrentHashMap holds no nulls, so a null tag removes the entry. Because the map
         * may be shared, the removal also shows on other copies. A removed RequestAttachInfo is
         * put back at the next build.
         */
        open fun <T> tag(type: Class<in T>, tag: T?) = apply { if (tag == null) tags.remove(type) else tags[type] = tag as Any }

        open fun domain(domain: String?) = apply { this.domain = domain }

        open fun ip(ip: String?) = apply { this.ip = ip }

        open fun networkType(type: NetworkType) = apply { networkType = type }

        open fun zeroRtt(zeroRtt: Boolean) = apply { this.zeroRtt = zeroRtt }

        open fun build(): Request = Request(this)
    }
}
