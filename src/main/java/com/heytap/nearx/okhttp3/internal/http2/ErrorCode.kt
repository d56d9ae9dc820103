package com.heytap.nearx.okhttp3.internal.http2

enum class ErrorCode(@JvmField val httpCode: Int) {
    REFUSED_STREAM(7),
    CANCEL(8),
    /** QUIC failed or timed out: retry over TCP. */
    QUIC_TIMEOUT(-1)
}
