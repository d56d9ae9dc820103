package com.heytap.nearx.okhttp.extension

import com.heytap.common.request.IRequestHandler
import com.heytap.nearx.tangramconfig.network.CloudClient
import com.heytap.nearx.tangramconfig.network.Request
import com.heytap.nearx.tangramconfig.network.Response
import java.io.IOException

/**
 * DESC: 通过 IRequestHandler 发送云控请求
 */
internal class CloudConfigHttpClient(private val httpService: IRequestHandler) : CloudClient {

    @Throws(IOException::class)
    override fun sendRequest(request: Request): Response {
        return httpService.doRequest(request)
    }

}
