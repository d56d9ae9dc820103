/*
 * proceed builds a new chain one index further on and passes it to the interceptor at the current
 * index, so each interceptor may pass on a different request.
 */
package com.heytap.nearx.okhttp3.internal.http

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response

/** The interceptors of a call from [index] on, for [request]. */
class RealInterceptorChain internal constructor(
    private val call: RealCall,
    private val interceptors: List<Interceptor>,
    private val index: Int,
    private val request: Request
) : Interceptor.Chain {
    override fun request(): Request = request

    override fun proceed(request: Request): Response {
        // Throws IllegalStateException if the last interceptor calls proceed, so the list must end
        // with one that answers, as CallServerInterceptor does.
        check(index < interceptors.size)
        return interceptors[index].intercept(RealInterceptorChain(call, interceptors, index + 1, request))
    }

    override fun call(): Call = call

    /**
     * Both timeouts come from the client; no chain overrides them.
     */
    override fun readTimeoutMillis(): Int = call.client.readTimeoutMillis

    override fun writeTimeoutMillis(): Int = call.client.writeTimeoutMillis
}
