package com.heytap.nearx.okhttp3.internal

object Version {
    /** The client's User-Agent: the wire library and its version. */
    @JvmStatic
    fun userAgent(): String = "okhttp/${okhttp3.OkHttp.VERSION}"
}
