/*
 * Holds per-client registries: components by class, DNS lookup interceptors, and request and
 * response header handlers, plus an event dispatcher. Its companion keeps process-wide services
 * and a shared IO pool. lookup runs a chain over the interceptors; each interceptor gets a chain
 * one step further along, and the step after the last calls the supplied localDns.
 */
package com.heytap.nearx.taphttp.core

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.LookupResult
import com.heytap.common.c.EventDispatcher
import com.heytap.common.event.EventListener
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.common.interfaces.RequestHeaderHandler
import com.heytap.common.interfaces.ResponseHeaderHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.httpdns.IpInfo

/**
 * Service centre of one client: components, DNS lookup chain, header hooks and call events.
 */
class HeyCenter(context: Context, logger: Logger) {
    /**
     * Without this rename, the property getter and getContext() below would share one JVM
     * signature.
     */
    @get:JvmName("context")
    val context: Context = context

    @get:JvmName("logger")
    val logger: Logger = logger

    private val components = ConcurrentHashMap<Class<*>, Any>()
    private val lookupInterceptors = CopyOnWriteArrayList<LookupInterceptor>()
    val reqHeaderInterceptors = CopyOnWriteArrayList<RequestHeaderHandler>()
    val rspHeaderInterceptors = CopyOnWriteArrayList<ResponseHeaderHandler>()
    private val dispatcher = EventDispatcher()

    @Volatile
    var defaultUserAgent: String? = null

    /**
     * The logger is registered as a component at construction, so getComponent(Logger::class.java)
     * returns it without any further call.
     */
    init {
        regComponent(Logger::class.java, logger)
    }

    fun getContext(): Context = context

    fun getLogger(): Logger = logger

    /**
     * Returns whatever was registered under exactly this class, or null when nothing was.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getComponent(clazz: Class<T>): T? = components[clazz] as T?

    fun <T> regComponent(clazz: Class<T>, impl: T) {
        // A second registration for the same class replaces the first.
        components[clazz] = impl as Any
    }

    fun addLookupInterceptors(interceptor: LookupInterceptor) {
        lookupInterceptors.add(interceptor)
    }

    fun addRequestHeaderHandle(handler: RequestHeaderHandler) {
        reqHeaderInterceptors.add(handler)
    }

    fun addResponseHeaderInterceptors(handler: ResponseHeaderHandler) {
        rspHeaderInterceptors.add(handler)
    }

    fun registerEvent(listener: EventListener) = dispatcher.register(listener)

    fun dispatcher(): EventDispatcher? = dispatcher

    /**
     * Resolves [hostName] through the registered interceptors (first registered outermost); the last step
     * asks [localDns].
     */
    fun lookup(
        hostName: String,
        port: Int,
        retry: Boolean,
        url: String,
        localDns: (String) -> List<IpInfo>
    ): List<IpInfo>? {
        val request = DnsRequest(DnsRequest.Address(hostName))
        // toList takes a snapshot, so an interceptor registered during a lookup does not join that
        // lookup. With interceptors A then B, A receives the chain at index 1 and B the chain at
        // index 2. B's proceed then reaches localDns.
        return Chain(lookupInterceptors.toList(), 0, request, localDns).proceed(request).ipList()
    }

    private class Chain(
        private val interceptors: List<LookupInterceptor>,
        private val index: Int,
        private val request: DnsRequest,
        private val localDns: (String) -> List<IpInfo>
    ) : LookupInterceptor.Chain {
        override fun request() = request

        /**
         * Each interceptor may pass on a changed request. The final step resolves the host of
         * whichever request reaches it, and its list becomes the result.
         */
        override fun proceed(request: DnsRequest): LookupResult {
            if (index < interceptors.size) {
                return interceptors[index].intercept(Chain(interceptors, index + 1, request, localDns))
            }
            return LookupResult.Builder().ipList(localDns(request.address().host()).toMutableList()).build()
        }
    }

    companion object {
        private val services = ConcurrentHashMap<Class<*>, Any>()
        /**
         * Created on the first call to getIOExcPool. The cached pool adds threads as tasks arrive
         * and reuses idle ones.
         */
        private val ioPool: ExecutorService by lazy { Executors.newCachedThreadPool() }

        @JvmStatic
        fun <T> addService(clazz: Class<T>, impl: T) {
            // Services are shared by every HeyCenter in the process, keyed by class; adding one
            // again replaces the earlier entry.
            services[clazz] = impl as Any
        }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> getService(clazz: Class<T>): T? = services[clazz] as T?

        @JvmStatic
        fun getIOExcPool(): ExecutorService = ioPool
    }
}
