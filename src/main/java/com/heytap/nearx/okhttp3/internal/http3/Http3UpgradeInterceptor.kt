/*
 * Lets each request proceed unchanged, then, if the response did not arrive over HTTP/3, passes
 * the request host and the response's alt-svc header to Http3Upgrade.upgrade.
 */
package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Response

import java.io.IOException

class Http3UpgradeInterceptor(client: OkHttpClient) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val domain = chain.request().url.host()
        val response = chain.proceed(chain.request())
        // Responses already on HTTP/3 skip this. altSvc is null when the header is absent, and the
        // response is returned as received either way.
        if (domain !== null && response.protocol() !== Protocol.HTTP_3) {
            val altSvc = response.header("alt-svc")
            Http3Upgrade.upgrade(domain, altSvc)
        }
        return response
    }
}
