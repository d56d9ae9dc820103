/*
 * A request becomes the header list that HTTP/2 and HTTP/3 encoders frame. Four pseudo-headers
 * come first in a fixed order, then the request's own headers with names lower-cased and
 * connection headers removed. Header keeps each name and value as UTF-8 bytes.
 */
package com.heytap.nearx.okhttp3.internal.http2

import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Request
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import java.util.Locale

/** A header field as HTTP/2 and HTTP/3 frame it. */
class Header(@JvmField val name: ByteString, @JvmField val value: ByteString) {
    constructor(name: String, value: String) : this(name.encodeUtf8(), value.encodeUtf8())
}

object Http2Codec {
    /** Headers that name connection properties; HTTP/2 and HTTP/3 forbid them. */
    private val CONNECTION_HEADERS = setOf(
        "connection", "host", "keep-alive", "proxy-connection", "te", "transfer-encoding", "encoding", "upgrade"
    )

    /** The pseudo-headers of [request] followed by its headers, names lower-cased. */
    @JvmStatic
    fun http2HeadersList(request: Request): List<Header> {
        val url = request.url
        // Any query is appended: path /a with query x=1 gives /a?x=1.
        val path = url.sq.encodedQuery?.let { "${url.encodedPath}?$it" } ?: url.encodedPath
        // An explicit Host header wins; otherwise the port is left out when it is the scheme
        // default, so https on 443 gives host and on 8443 gives host:8443.
        val authority = request.header("Host")
            ?: if (url.port == HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
        val result = mutableListOf(
            Header(":method", request.method),
            Header(":path", path),
            Header(":scheme", url.scheme),
            Header(":authority", authority)
        )
        val headers = request.headers
        for (i in 0 until headers.size) {
            val name = headers.name(i).lowercase(Locale.US)
            // te is kept only when its value is exactly trailers, the one te value HTTP/2 allows;
            // the value check is case-sensitive.
            if (name !in CONNECTION_HEADERS || name == "te" && headers.value(i) == "trailers") {
                result += Header(name, headers.value(i))
            }
        }
        return result
    }
}
