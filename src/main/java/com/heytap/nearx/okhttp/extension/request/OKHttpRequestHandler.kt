/*
 * Sends an HttpRequest synchronously through an OkHttp client and wraps the result as an
 * HttpResponse. The client is built lazily, taking its timeouts from the DNS time config. The
 * request URL carries the query params, and a Host header supplies the domain, with the URL's host
 * used as the ip. The body is read in full before returning, and the ip the call reached is stored
 * in the request extras under RSP_TARGET_IP.
 */
package com.heytap.nearx.okhttp.extension.request

import com.heytap.common.request.IRequestHandler
import com.heytap.common.util.StringUtil
import com.heytap.common.url.UrlBuilder
import com.heytap.httpdns.config.DnsTimeConfig
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp.extension.util.toHeaders
import com.heytap.nearx.okhttp.extension.util.toMap
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.internal.Util
import com.heytap.nearx.tangramconfig.http.HttpRequest
import com.heytap.nearx.tangramconfig.http.HttpResponse
import java.util.concurrent.TimeUnit

class OKHttpRequestHandler(private var dnsTimeConfig: DnsTimeConfig?) : IRequestHandler {


    /**
     * The client is built on the first doRequest call and reused after that. Each timeout falls
     * back to 3000 ms when dnsTimeConfig is null.
     */
    private val client: OkHttpClient by lazy {
        with(OkHttpClient.Builder()) {
            connectTimeout(dnsTimeConfig?.connectTimeout() ?: 3000, TimeUnit.MILLISECONDS)
            readTimeout(dnsTimeConfig?.readTimeout() ?: 3000, TimeUnit.MILLISECONDS)
            writeTimeout(dnsTimeConfig?.writeTimeout() ?: 3000, TimeUnit.MILLISECONDS)
            build()
        }
    }

    override fun doRequest(requestInfo: HttpRequest): HttpResponse {
        val builder = Request.Builder().apply {
            // Params from requestInfo are added to the URL before OkHttp parses it.
            url(UrlBuilder(requestInfo.url()).addParams(requestInfo.params()).build())
            headers(requestInfo.headers().toHeaders())
            // The header map is looked up with the exact key "Host".
            val host = requestInfo.headers()["Host"]
            domain(host)
            // The ip is only taken from the url when an explicit Host header is given
            val httpUrl =
                if (!Util.isEmpty(host)) HttpUrl.parse(requestInfo.url())
                else null
            // Without a Host header this passes null, so no ip is set.
            ip(httpUrl?.host())
        }.build()

        // The call blocks the current thread, and any failure from execute propagates to the
        // caller.
        val response = client.newCall(builder)
            .execute()
        val headers = response.headers().toMap()


        val body = response.body
        // The body is read here, so the lambdas below return the cached array.
        val bodyBytes = body?.bytes()
        val length = body?.contentLength()
        val targetIp = RequestExtFunc.getTargetIp(builder)
        // A null target ip is stored as an empty string.
        requestInfo.extras().put(RSP_TARGET_IP, StringUtil.orEmpty(targetIp))

        return HttpResponse(response.code, "", headers, { bodyBytes }, { length }, requestInfo.extras())
    }

    companion object {
        const val RSP_TARGET_IP = "targetIp"
    }
}
