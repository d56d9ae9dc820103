package com.heytap.nearx.okhttp.extension

import com.heytap.common.api.HttpService
import com.heytap.nearx.tangramconfig.network.CloudClient
import com.heytap.nearx.tangramconfig.network.Request
import com.heytap.nearx.tangramconfig.network.Response
import java.io.IOException

/**
 * DESC: 通过 HttpService 发送云控请求
 */
internal class CloudConfigHttpClient(private val httpService: HttpService) : CloudClient {

    @Throws(IOException::class)
    override fun sendRequest(request: Request): Response {
        return httpService.doRequest(request)
    }

}
