/*
 * Every setting is copied from a Builder when the client is built, and newCall binds requests to
 * the client. Property initializers run in order: heyCenter is set before dns and the event
 * factory wrap their defaults with it. networkHooks and square take this and come last. Builder
 * setters return the builder for chaining, and build passes it to the internal constructor.
 */
package com.heytap.nearx.okhttp3

import com.heytap.nearx.okhttp.extension.DnsStub
import com.heytap.nearx.okhttp.extension.EventFactoryStub
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.SpecialCallServerStub
import com.heytap.nearx.okhttp.extension.SpecialConnectionStub
import com.heytap.nearx.okhttp.extension.SpecialLimitStub
import com.heytap.nearx.okhttp.extension.speed.SpeedDispatcher
import com.heytap.nearx.okhttp.extension.speed.SpeedManager
import com.heytap.nearx.okhttp3.internal.connection.SquareExchange
import com.heytap.nearx.okhttp3.internal.http3.Http3UpgradeInterceptor
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.TimeUnit

/**
 * The HTTP client: it runs the interceptors, the retry and follow-up loop and the extension hooks, and hands the
 * HTTP/1.1 and HTTP/2 exchange to Square's OkHttp.
 */
class OkHttpClient internal constructor(builder: Builder) {
    constructor() : this(Builder())

    val heyCenter: HeyCenter? = builder.heyCenter
    val heyConfig: HeyConfig? = builder.heyConfig
    /**
     * Copied with toList, so later edits to the Builder's list leave this client unchanged.
     */
    val interceptors: List<Interceptor> = builder.interceptors.toList()
    /**
     * The system resolver wrapped with heyCenter, which may be null.
     */
    val dns: Dns = DnsStub.newInstance(Dns.SYSTEM, heyCenter)
    /**
     * The builder's factory wrapped with heyCenter; with no factory set, it wraps the one that
     * returns NONE.
     */
    val eventListenerFactory: EventListener.Factory = EventFactoryStub.newInstance(builder.eventListenerFactory, heyCenter)
    val connectionPool: ConnectionPool = builder.connectionPool
    val followRedirects: Boolean = builder.followRedirects
    /**
     * Always true; the Builder has no setter for it.
     */
    val followSslRedirects: Boolean = true
    val retryOnConnectionFailure: Boolean = builder.retryOnConnectionFailure
    val connectTimeoutMillis: Int = builder.connectTimeout
    val readTimeoutMillis: Int = builder.readTimeout
    val writeTimeoutMillis: Int = builder.writeTimeout
    /**
     * A fresh SpeedManager per client, held only through this dispatcher.
     */
    private val speedDispatcher = SpeedDispatcher(SpeedManager())

    /** The extension's network interceptors, in their order down to the wire. */
    internal val networkHooks: List<Interceptor> = listOf(
        SpecialLimitStub(this), SpecialConnectionStub(heyCenter), Http3UpgradeInterceptor(this), SpecialCallServerStub(heyCenter)
    )
    internal val square: okhttp3.OkHttpClient = SquareExchange.client(this)

    fun connectionPool(): ConnectionPool = connectionPool
    fun followRedirects(): Boolean = followRedirects
    fun followSslRedirects(): Boolean = followSslRedirects
    fun retryOnConnectionFailure(): Boolean = retryOnConnectionFailure
    fun connectTimeoutMillis(): Int = connectTimeoutMillis
    fun readTimeoutMillis(): Int = readTimeoutMillis
    fun writeTimeoutMillis(): Int = writeTimeoutMillis
    fun enableSpeedLimit(): Boolean = speedDispatcher.enableSpeedLimit()
    fun getSpeedDispatcher(): SpeedDispatcher = speedDispatcher

    /**
     * Each request gets its own RealCall bound to this client.
     */
    fun newCall(request: Request): Call = RealCall(this, request)

    class Builder {
        internal val interceptors = mutableListOf<Interceptor>()
        // By default every call gets the shared no-op listener.
        internal var eventListenerFactory = EventListener.Factory { EventListener.NONE }
        internal var connectionPool = ConnectionPool()
        internal var followRedirects = true
        internal var retryOnConnectionFailure = true
        // Connect, read and write each default to 10 seconds.
        internal var connectTimeout = 10_000
        internal var readTimeout = 10_000
        internal var writeTimeout = 10_000
        internal var heyCenter: HeyCenter? = null
        internal var heyConfig: HeyConfig? = null

        fun connectTimeout(timeout: Long, unit: TimeUnit) = apply { connectTimeout = millis(timeout, unit) }
        fun readTimeout(timeout: Long, unit: TimeUnit) = apply { readTimeout = millis(timeout, unit) }
        fun writeTimeout(timeout: Long, unit: TimeUnit) = apply { writeTimeout = millis(timeout, unit) }
        // Returns the live list, so callers may add or remove interceptors before build.
        fun interceptors(): MutableList<Interceptor> = interceptors
        fun addInterceptor(interceptor: Interceptor) = apply { interceptors += interceptor }
        fun eventListenerFactory(factory: EventListener.Factory) = apply { eventListenerFactory = factory }
        fun followRedirects(follow: Boolean) = apply { followRedirects = follow }
        fun retryOnConnectionFailure(retry: Boolean) = apply { retryOnConnectionFailure = retry }

        /** Hands the networking core that HeyCenterHelper.build set up (and its config) to the client's hooks. */
        fun heyCenter(heyCenter: HeyCenter?, heyConfig: HeyConfig? = null) = apply {
            this.heyCenter = heyCenter
            this.heyConfig = heyConfig
        }

        fun build(): OkHttpClient = OkHttpClient(this)

        private fun millis(timeout: Long, unit: TimeUnit): Int {
            val ms = unit.toMillis(timeout)
            // Accepts exactly 0 or at least 1 ms after conversion; 500 microseconds becomes 0 ms
            // from a nonzero value and is rejected, as are negatives and anything above
            // Int.MAX_VALUE ms.
            require(ms in 0..Int.MAX_VALUE && (ms > 0 || timeout == 0L)) { "timeout out of range: $timeout $unit" }
            return ms.toInt()
        }
    }
}
