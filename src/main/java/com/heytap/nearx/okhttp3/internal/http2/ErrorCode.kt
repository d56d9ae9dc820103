package com.heytap.nearx.okhttp3.internal.http2

enum class ErrorCode {
    REFUSED_STREAM,
    CANCEL,
    /** QUIC failed or timed out: retry over TCP. */
    QUIC_TIMEOUT
}
