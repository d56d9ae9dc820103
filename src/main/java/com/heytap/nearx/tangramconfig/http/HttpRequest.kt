/*
 * An immutable request value built by HttpRequest.Builder. Params and headers keep insertion
 * order, and DefaultHttpClient joins the param values in that order.
 */
package com.heytap.nearx.tangramconfig.http

class HttpRequest(
    private val url: String,
    private val params: Map<String, String>,
    private val headers: Map<String, String>,
    val connectTimeout: Int,
    val readTimeout: Int,
    private val extras: MutableMap<String, String> = mutableMapOf()
) {
    fun url() = url
    fun params() = params
    fun headers() = headers
    /**
     * extras is mutable and starts empty for each request.
     */
    fun extras() = extras

    class Builder {
        private var url = ""
        private val params = LinkedHashMap<String, String>()
        private val headers = LinkedHashMap<String, String>()
        /**
         * Both timeouts default to 10000 ms unless setTimeout is called.
         */
        private var connectTimeout = 10000
        private var readTimeout = 10000

        fun url(url: String) = apply { this.url = url }
        /**
         * A repeated key replaces the earlier value but keeps its first position.
         */
        fun addParam(key: String, value: String) = apply { params[key] = value }
        fun addHeader(key: String, value: String) = apply { headers[key] = value }
        fun setTimeout(connect: Int, read: Int, write: Int) = apply {
            connectTimeout = connect
            readTimeout = read
        }

        fun build() = HttpRequest(url, params, headers, connectTimeout, readTimeout)
    }
}
