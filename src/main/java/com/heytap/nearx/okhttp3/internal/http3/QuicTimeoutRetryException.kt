package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.nearx.okhttp3.internal.http2.ErrorCode
import com.heytap.nearx.okhttp3.internal.http2.StreamResetException

/** QUIC failed or timed out: the request is to be retried over TCP. */
class QuicTimeoutRetryException(errorCode: ErrorCode, private val detail: String? = null) :
    StreamResetException(errorCode) {
    override val message: String? get() = detail ?: super.message
}
