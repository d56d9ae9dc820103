package com.heytap.nearx.okhttp3

import okio.BufferedSink
import java.io.IOException

abstract class RequestBody {
    abstract fun contentType(): MediaType?

    /** The number of bytes [writeTo] writes, or -1 if unknown. */
    @Throws(IOException::class)
    open fun contentLength(): Long = -1L

    @Throws(IOException::class)
    abstract fun writeTo(sink: BufferedSink)
}
