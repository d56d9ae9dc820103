/*
 * Gets each response's URL and a getter that returns a header value, or null.
 */
package com.heytap.common.interfaces

interface ResponseHeaderHandler {
    fun handleRspHeader(url: String, getHeader: (String) -> String?)
}
