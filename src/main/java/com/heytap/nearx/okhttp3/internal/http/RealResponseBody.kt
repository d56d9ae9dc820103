/*
 * A fixed content type string, length and source, all given at construction.
 */
package com.heytap.nearx.okhttp3.internal.http

import com.heytap.nearx.okhttp3.MediaType
import com.heytap.nearx.okhttp3.ResponseBody
import okio.BufferedSource

class RealResponseBody(
    private val contentTypeString: String?,
    private val contentLength: Long,
    private val source: BufferedSource
) : ResponseBody() {
    /**
     * Parses the stored string on each call; a null string gives null.
     */
    override fun contentType(): MediaType? = contentTypeString?.let { MediaType.parse(it) }

    override fun contentLength(): Long = contentLength

    override fun source(): BufferedSource = source
}
