package com.heytap.common.a

import com.heytap.trace.TraceLevel

/** Per-request attach info, put on a request as a tag. */
class RequestAttachInfo {
    /**
     * Reads and writes are seen across threads, but a get followed by a set is not one atomic
     * step.
     */
    class Counter {
        @Volatile
        private var n = 0

        fun get(): Int = n

        fun set(v: Int) {
            n = v
        }
    }

    @Volatile
    var retryOnConnectionFailure = TriState.NONE
    @Volatile
    var followRedirects = TriState.NONE
    @Volatile
    var followSslRedirects = TriState.NONE
    @Volatile
    var retryTime = 0
    @Volatile
    var isRetry = false
    @Volatile
    var lastResponseCode: Int? = null
    @Volatile
    var enableCustomizeHeader = true
    @Volatile
    var traceLevel = TraceLevel.DEFAULT
    /** Retries after a 389 response. */
    val retry389 = Counter()
    /** Retries after a 399 response. */
    val retry399 = Counter()
}
