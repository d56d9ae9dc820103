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

    private fun now() = System.currentTimeMillis()

    fun l() { fallbackStart = now() }
    fun m() { dnsStartTime = now() }
    fun n() { dnsEndTime = now() }
    fun o() { connectStartTime = now() }
    fun p() { connectEndTime = now() }
    fun C() { connectFailedTime = now() }
    fun r() { sslStartTime = now() }
    fun s() { sslEndTime = now() }
    fun u() { networkRequestStart = now() }
    fun v() { requestHeadersEndTime = now() }
    fun w() { requestBodyStartTime = now() }
    fun x() { requestBodyEndTime = now() }
    fun y() { responseHeadersStartTime = now() }
    fun z() { responseHeadersEndTime = now() }
    fun A() { responseBodyStartTime = now() }
    fun B() { responseBodyEndTime = now() }
    fun D() { callEndTime = now() }

    fun a() = dnsStartTime
    fun b() = dnsEndTime
    fun c() = connectStartTime
    fun d() = connectEndTime
    fun e() = sslStartTime
    fun f() = sslEndTime
    fun g() = networkRequestStart
    fun h() = responseHeadersStartTime
    fun i() = responseHeadersEndTime
    fun j() = responseBodyStartTime
    fun k() = responseBodyEndTime
    fun q() = connectEndTime - connectStartTime
    fun t() = sslEndTime - sslStartTime
}
