/*
 * A response value with a body read lazily and header lookup that ignores case.
 */
package com.heytap.nearx.tangramconfig.http

class HttpResponse(
    private val code: Int,
    private val message: String,
    headers: Map<String, String>,
    private val readBody: () -> ByteArray?,
    contentLength: () -> Long?,
    extras: MutableMap<String, String> = mutableMapOf()
) {
    /**
     * readBody runs at most once, on the first body() call.
     */
    private val bytes by lazy { readBody() }
    private val headers = java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply { putAll(headers) }

    /**
     * Only 2xx codes count as success; for example, 304 does not.
     */
    fun isSuccess() = code in 200..299
    fun code() = code
    fun message(): String? = message
    fun headers() = headers
    fun body() = bytes
}
