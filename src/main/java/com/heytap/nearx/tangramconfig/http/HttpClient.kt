/*
 * An interface for the transport, which the host can replace, with a default HttpURLConnection
 * implementation. The default sends form params with POST and returns the status, the headers and
 * a fully read body.
 */
package com.heytap.nearx.tangramconfig.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 云控请求的传输层，可由宿主替换（见 CloudConfigCtrl.Builder）
 */
interface HttpClient {

    @Throws(IOException::class)
    fun sendRequest(request: HttpRequest): HttpResponse

    companion object {
        @JvmStatic
        fun getDefault(): HttpClient = DefaultHttpClient
    }
}

/**
 * HttpURLConnection 实现：有参数时以 POST 发送，参数值即已编码好的表单片段
 */
private object DefaultHttpClient : HttpClient {

    override fun sendRequest(request: HttpRequest): HttpResponse {
        // Timeouts are in milliseconds, as HttpURLConnection expects.
        val conn = URL(request.url()).openConnection() as HttpURLConnection
        conn.connectTimeout = request.connectTimeout
        conn.readTimeout = request.readTimeout
        request.headers().forEach { (k, v) -> conn.setRequestProperty(k, v) }
        // Without params the request stays a GET.
        if (request.params().isNotEmpty()) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            // Only the values are joined with "&" and the keys are dropped; for example, values
            // "a=1" and "b=2" send a=1&b=2.
            conn.outputStream.use { it.write(request.params().values.joinToString("&").toByteArray()) }
        }
        val code = conn.responseCode
        // Codes of 400 and up read errorStream, which may be null and then gives a null body.
        val body = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
        // The status line has a null key and is dropped; repeated headers are joined with commas.
        val headers = conn.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
        conn.disconnect()
        // The body is read before disconnect, so both lambdas return the array already read.
        return HttpResponse(code, conn.responseMessage ?: "", headers, { body }, { body?.size?.toLong() })
    }
}
