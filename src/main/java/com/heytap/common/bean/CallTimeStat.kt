/*
 * Holds the phase timestamps of one call. Each mark method stores the current wall-clock time in
 * its field, and the duration helpers subtract the stored pairs. Fields stay 0 until marked and
 * can also be set directly.
 */
package com.heytap.common.bean

/** Wall-clock timestamps (ms) of one call's phases. */
class CallTimeStat {
    var fallbackStart = 0L
    var dnsStartTime = 0L
    var dnsEndTime = 0L
    var connectStartTime = 0L
    var connectEndTime = 0L
    var connectFailedTime = 0L
    var sslStartTime = 0L
    var sslEndTime = 0L
    var networkRequestStart = 0L
    var requestHeadersEndTime = 0L
    var requestBodyStartTime = 0L
    var requestBodyEndTime = 0L
    var responseHeadersStartTime = 0L
    var responseHeadersEndTime = 0L
    var responseBodyStartTime = 0L
    var responseBodyEndTime = 0L
    var callEndTime = 0L

    /**
     * This is wall-clock time, so a clock change between two marks skews the durations.
     */
    private fun now() = System.currentTimeMillis()

    fun markFallbackStart() { fallbackStart = now() }
    fun markDnsStart() { dnsStartTime = now() }
    fun markDnsEnd() { dnsEndTime = now() }
    fun markConnectStart() { connectStartTime = now() }
    fun markConnectEnd() { connectEndTime = now() }
    fun markConnectFailed() { connectFailedTime = now() }
    fun markSslStart() { sslStartTime = now() }
    fun markSslEnd() { sslEndTime = now() }
    fun markNetworkRequestStart() { networkRequestStart = now() }
    fun markRequestHeadersEnd() { requestHeadersEndTime = now() }
    fun markRequestBodyStart() { requestBodyStartTime = now() }
    fun markRequestBodyEnd() { requestBodyEndTime = now() }
    fun markResponseHeadersStart() { responseHeadersStartTime = now() }
    fun markResponseHeadersEnd() { responseHeadersEndTime = now() }
    fun markResponseBodyStart() { responseBodyStartTime = now() }
    fun markResponseBodyEnd() { responseBodyEndTime = now() }
    fun markCallEnd() { callEndTime = now() }

    /**
     * Returns end minus start, so if only the start was marked the result is negative, e.g. 0 -
     * 1700 = -1700.
     */
    fun connectDuration() = connectEndTime - connectStartTime
    /**
     * Same rule as connectDuration: both marks must be set for a meaningful value.
     */
    fun sslDuration() = sslEndTime - sslStartTime
}
