package com.heytap.common.request

import java.io.IOException
import com.heytap.nearx.tangramconfig.http.HttpRequest
import com.heytap.nearx.tangramconfig.http.HttpResponse

/** Sends one HTTP request (cloud config, DNS server). */
interface IRequestHandler {
    /**
     * Transport failures throw IOException. A non-200 answer comes back as a normal response, and
     * the caller checks its code.
     */
    @Throws(IOException::class)
    fun doRequest(requestInfo: HttpRequest): HttpResponse
}
