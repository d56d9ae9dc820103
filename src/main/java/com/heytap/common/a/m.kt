package com.heytap.common.a

import com.heytap.trace.TraceLevel

/** Per-request attach info, put on a request as a tag. */
class m {
    class Counter {
        @Volatile
        private var n = 0

        fun a(): Int = n

        fun a(v: Int) {
            n = v
        }
    }

    @Volatile
    var retryOnConnectionFailure = a_2.NONE
    @Volatile
    var followRedirects = a_2.NONE
    @Volatile
    var followSslRedirects = a_2.NONE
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
    private val retry389 = Counter()
    private val retry399 = Counter()

    fun p(): a_2 = retryOnConnectionFailure

    fun q(): a_2 = followRedirects

    fun r(): a_2 = followSslRedirects

    fun b(): Counter = retry389

    fun c(): Counter = retry399

    fun f(): Int? = lastResponseCode
}
