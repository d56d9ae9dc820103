/*
 * Collects query parameters in insertion order and appends them to the URL, each key and value
 * URL-encoded as UTF-8.
 */
package com.heytap.common.url

import java.net.URLEncoder

/** Appends URL-encoded query parameters to a URL. */
class UrlBuilder(private val url: String) {
    private val params = LinkedHashMap<String, String>()

    /**
     * A key given again takes the new value but keeps its first position.
     */
    fun addParams(params: Map<String, String>) = apply { this.params.putAll(params) }

    fun build(): String {
        // With no parameters the URL comes back untouched, with no "?" added.
        if (params.isEmpty()) return url
        val query = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        // e.g. "a" gets "?", "a?" or "a?x=1&" nothing, "a?x=1" gets "&".
        val sep = when {
            !url.contains('?') -> "?"
            url.endsWith('?') || url.endsWith('&') -> ""
            else -> "&"
        }
        return url + sep + query
    }
}
