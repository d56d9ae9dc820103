/*
 * Adapts IRequestHandler to the cloud-config HttpClient interface by forwarding each request as it
 * is.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.request.IRequestHandler
import com.heytap.nearx.tangramconfig.http.HttpClient
import com.heytap.nearx.tangramconfig.http.HttpRequest
import com.heytap.nearx.tangramconfig.http.HttpResponse
import java.io.IOException

/**
 * DESC: 通过 IRequestHandler 发送云控请求
 */
internal class CloudConfigHttpClient(private val httpService: IRequestHandler) : HttpClient {

    /**
     * Declares IOException for Java callers; whatever doRequest throws propagates, since nothing
     * here catches it.
     */
    @Throws(IOException::class)
    override fun sendRequest(request: HttpRequest): HttpResponse {
        return httpService.doRequest(request)
    }

}
