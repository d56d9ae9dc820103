package com.heytap.nearx.okhttp3.internal.http2

import java.io.IOException

/** The stream was reset; no cause is given so that callers can initCause. */
open class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
