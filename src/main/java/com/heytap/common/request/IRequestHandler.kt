package com.heytap.common.request

import com.heytap.nearx.tangramconfig.network.RequestInfo
import com.heytap.nearx.tangramconfig.network.ResponseInfo
import java.io.IOException

/** Sends one HTTP request (cloud config, DNS server). */
interface IRequestHandler {
    @Throws(IOException::class)
    fun doRequest(requestInfo: RequestInfo): ResponseInfo
}
