/*
 * One link of the DNS lookup chain: intercept either answers from its own source or calls
 * chain.proceed to pass the request to the next link.
 */
package com.heytap.common.interceptor

import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.LookupResult
import java.net.UnknownHostException

interface LookupInterceptor {
    @Throws(UnknownHostException::class)
    fun intercept(chain: Chain): LookupResult

    interface Chain {
        fun request(): DnsRequest

        @Throws(UnknownHostException::class)
        fun proceed(request: DnsRequest): LookupResult
    }
}
