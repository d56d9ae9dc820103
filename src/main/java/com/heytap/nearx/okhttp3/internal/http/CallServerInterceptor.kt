package com.heytap.nearx.okhttp3.internal.http

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.internal.connection.SquareExchange
import com.heytap.nearx.okhttp3.internal.http3.Http3Exchange

/** The last interceptor: the exchange over HTTP/3 when the host allows it, else over TCP through Square's client. */
class CallServerInterceptor internal constructor(private val call: RealCall) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val sa = call.streamAllocation!!
        return Http3Exchange.proceed(call.client, call, request, sa.eventListener)
            ?: SquareExchange.proceed(call, sa, request)
    }
}
