package com.heytap.common.interfaces

/** Extra headers for a request to [url]; an empty value removes that header. */
interface RequestHeaderHandler {
    /**
     * An empty map adds no headers.
     */
    fun addRequestHeader(url: String): Map<String, String>
}
