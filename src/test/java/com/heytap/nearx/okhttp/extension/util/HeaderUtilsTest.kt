/*
 * Checks how HeaderUtils merges the TAP-APP-CONF-VER header. On requests, the product's own
 * name:version entry replaces any entry of that name among the joined values. On responses, that
 * entry is removed, and the header is dropped once nothing is left.
 */
package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HeaderUtilsTest {
    /**
     * Builds a minimal 200 HTTP/1.1 response carrying one TAP-APP-CONF-VER header for each given
     * value.
     */
    private fun response(vararg values: String) = Response.Builder().request(Request.Builder().url("http://h.test/").build())
        .protocol(Protocol.HTTP_1_1).code(200).apply { values.forEach { addHeader("TAP-APP-CONF-VER", it) } }.build()

    @Test
    fun ownProductEntryIsReplacedOnRequestAndDroppedFromResponse() {
        // "a:1, b:2" and "c:3" are split on commas and trimmed. a:1 is dropped and a:9 is appended
        // last, giving b:2,c:3,a:9.
        assertEquals("b:2,c:3,a:9", HeaderUtils.handleRequestHeader("a:9", listOf("a:1, b:2", "c:3")))
        assertEquals("a:9", HeaderUtils.handleRequestHeader("a:9", emptyList()))
        assertEquals("b:2", HeaderUtils.handleResponseHeaders(response("a:5,b:2"), "a:9").header("TAP-APP-CONF-VER"))
        assertNull(HeaderUtils.handleResponseHeaders(response("a:5"), "a:9").header("TAP-APP-CONF-VER"))
        // An empty own entry removes nothing, so the header stays as it was.
        assertEquals("a:5", HeaderUtils.handleResponseHeaders(response("a:5"), "").header("TAP-APP-CONF-VER"))
    }
}
