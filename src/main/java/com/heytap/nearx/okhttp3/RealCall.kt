package com.heytap.nearx.okhttp3

import com.heytap.common.a.NetworkType
import com.heytap.common.bean.CallTimeStat
import com.heytap.nearx.okhttp.extension.util.ResponseExtFunc
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import com.heytap.nearx.okhttp3.internal.http.CallServerInterceptor
import com.heytap.nearx.okhttp3.internal.http.RealInterceptorChain
import com.heytap.nearx.okhttp3.internal.http.RetryAndFollowUpInterceptor
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A call as the client runs it. It ends (callEnd or callFailed) once the final response's body is done, or when
 * no response could be had.
 */
class RealCall internal constructor(val client: OkHttpClient, private val originalRequest: Request) : Call {
    internal val eventListener: EventListener = client.eventListenerFactory.create(this)
    private val executed = AtomicBoolean()
    private var finalAttempt: StreamAllocation? = null
    private var ended = false

    /** The IP being connected, and how it was resolved. */
    @Volatile
    var connectIpAddress: String = ""
    @Volatile
    var connectRouteType: Int? = null
    @Volatile
    var timeStat: CallTimeStat? = CallTimeStat()
    @Volatile
    var callStat: CallStat? = null
    @Volatile
    var quicRtt: Int? = null
    @Volatile
    var networkType: NetworkType = NetworkType.DEFAULT
    /** The current attempt, the last route connected and the routes that failed to connect. */
    @Volatile
    var streamAllocation: StreamAllocation? = null
    @Volatile
    internal var lastRoute: Route? = null
    internal val failedRoutes: MutableSet<InetSocketAddress> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    override fun request(): Request = originalRequest

    override fun execute(): Response {
        // A call runs at most once; a second execute throws IllegalStateException.
        check(executed.compareAndSet(false, true)) { "Already Executed" }
        eventListener.callStart(this)
        try {
            val response = RealInterceptorChain(this, interceptors(), 0, originalRequest).proceed(originalRequest)
            ResponseExtFunc.copyTimeStat(this, response)
            val last = streamAllocation
            // The call ends here if there was no attempt or its exchange is already done.
            // Otherwise exchangeDone ends it when the body finishes. finalAttempt is set under the
            // same lock that exchangeDone checks, so exactly one of the two sees the final attempt
            // done.
            if (synchronized(this) { finalAttempt = last; last == null || last.done }) end(last?.error)
            return response
        } catch (e: IOException) {
            end(e)
            throw e
        }
    }

    /**
     * Order matters. Client interceptors see the whole call, the retry interceptor repeats what
     * lies beneath it, network hooks see each attempt's request, and CallServerInterceptor sends
     * last.
     */
    private fun interceptors(): List<Interceptor> =
        client.interceptors + RetryAndFollowUpInterceptor(this) + client.networkHooks + CallServerInterceptor(this)

    /** Whether the routes DNS last gave hold one that has not failed to connect. */
    internal fun hasMoreRoutes(): Boolean =
        streamAllocation?.routes.orEmpty().any { it.socketAddress !in failedRoutes }

    /** The exchange of [attempt] is over; if it gave the final response, the call ends. */
    internal fun exchangeDone(attempt: StreamAllocation, e: IOException?) {
        // The outcome is stored before the check, so execute, which reads done under the same
        // lock, can still end the call with this error.
        if (synchronized(this) { attempt.done = true; attempt.error = e; attempt === finalAttempt }) end(e)
    }

    private fun end(e: IOException?) {
        // The first caller wins, so callEnd or callFailed fires at most once.
        if (synchronized(this) { ended.also { ended = true } }) return
        if (e == null) eventListener.callEnd(this) else eventListener.callFailed(this, e)
    }

    override fun toString() = "Call{${originalRequest.url}}"
}
