package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp3.Headers
import com.heytap.nearx.okhttp3.Response

/** Merges this product's "productId:version" entry of TAP-APP-CONF-VER with the entries of other products. */
object HeaderUtils {
    private const val TAP_CLOUD_HEADER = "TAP-APP-CONF-VER"

    private fun entries(values: List<String>) = values.flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }

    private fun productId(entry: String) = entry.substringBefore(":").trim()

    /** The request's entries with this product's one set to [value]. */
    @JvmStatic
    fun handleRequestHeader(value: String, srcValues: List<String>): String {
        val id = productId(value)
        return (entries(srcValues).filter { productId(it) != id } + value).joinToString(",")
    }

    /** The response without the entry of the product whose header the SDK added ([tapCloudHeader]). */
    @JvmStatic
    fun handleResponseHeaders(response: Response, tapCloudHeader: String): Response {
        if (tapCloudHeader.isEmpty() || response.header(TAP_CLOUD_HEADER) == null) return response
        val id = productId(tapCloudHeader)
        val kept = entries(response.headers.values(TAP_CLOUD_HEADER)).filter { productId(it) != id }
        val headers = response.headers.sq.newBuilder().removeAll(TAP_CLOUD_HEADER)
        if (kept.isNotEmpty()) headers.add(TAP_CLOUD_HEADER, kept.joinToString(","))
        return response.newBuilder().headers(Headers(headers.build())).build()
    }
}
