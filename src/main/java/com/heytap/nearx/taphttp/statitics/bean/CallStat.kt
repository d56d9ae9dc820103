package com.heytap.nearx.taphttp.statitics.bean

import android.os.SystemClock

/**
 * What one call reports: where it went, how long each phase took, how it ended.
 */
class CallStat(host: String, path: String, networkType: String) {
    class CommonStat(val host: String, val path: String, var networkType: String) {
        val startTime: Long = SystemClock.uptimeMillis()
        var protocol = ""
        val protocols = mutableListOf<String>()
        var targetIp = ""
        var dnsType = 0
        var code = 0
        var isSuccess = false
    }

    class HttpStat {
        val dnsTimes = mutableListOf<Long>()
        val connectTimes = mutableListOf<Long>()
        val tlsTimes = mutableListOf<Long>()
        val requestTimes = mutableListOf<Long>()
        val responseHeaderTimes = mutableListOf<Long>()
        val extraTimes = mutableListOf<String>()
        var bodyTime: Long = 0
        val errorMessage = StringBuilder()
    }

    class QuicStat {
        var quicStartTime: Long = SystemClock.uptimeMillis()
        var quicDnsTime: Long = 0
        var quicConnectTime: Long = 0
        var quicHeaderTime: Long = 0
        var quicBodyTime: Long = 0
        var quicRtt = 0
        var quicDomain = ""
        val quicErrorMessage = StringBuilder()
    }

    val commonStat = CommonStat(host, path, networkType)
    val httpStat = HttpStat()
    val quicStat = QuicStat()
    /** Set once the response headers are reported: a later failure is the body's. */
    var bodyException = false
    /** Details the call tracker adds (race results, timeouts, TLS resumption). */
    val extras = LinkedHashMap<String, String>()
}
