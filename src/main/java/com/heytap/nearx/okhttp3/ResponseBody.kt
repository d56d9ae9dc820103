/*
 * Subclasses supply the content type, the length and an okio source; bytes and string read the
 * whole source and then close it.
 */
package com.heytap.nearx.okhttp3

import okio.BufferedSource
import java.io.Closeable
import java.io.IOException

abstract class ResponseBody : Closeable {
    abstract fun contentType(): MediaType?

    /** The number of bytes in the body, or -1 if unknown. */
    abstract fun contentLength(): Long

    abstract fun source(): BufferedSource

    @Throws(IOException::class)
    fun bytes(): ByteArray = source().use { it.readByteArray() }

    @Throws(IOException::class)
    fun string(): String = source().use { it.readUtf8() }

    override fun close() = source().close()
}
