package com.heytap.nearx.okhttp3.internal.http

import com.heytap.nearx.okhttp3.Response

object HttpHeaders {
    /** The Content-Length of [response], or -1 when absent or not a number. */
    @JvmStatic
    fun contentLength(response: Response): Long = response.header("Content-Length")?.toLongOrNull() ?: -1L
}
