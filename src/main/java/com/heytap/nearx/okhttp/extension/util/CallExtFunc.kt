package com.heytap.nearx.okhttp.extension.util

import com.heytap.common.a.NetworkType
import com.heytap.common.bean.CallTimeStat
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Headers
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.taphttp.statitics.bean.CallStat

/** Per-call state the client keeps on [RealCall] for the statistics. */
object CallExtFunc {
    /**
     * Java entry points; they follow the same RealCall-only rule as the extensions below, and a
     * null call gives null.
     */
    @JvmStatic
    fun getCallStat(call: Call): CallStat? = call.getCallStat()

    @JvmStatic
    fun getTimeStat(call: Call?): CallTimeStat? = call?.getTimeStat()
}

/**
 * Only a RealCall carries these fields. For any other Call the getters give null and the setters
 * do nothing.
 */
fun Call.getCallStat(): CallStat? = (this as? RealCall)?.callStat

fun Call.setCallStat(callStat: CallStat) {
    (this as? RealCall)?.callStat = callStat
}

fun Call.getTimeStat(): CallTimeStat? = (this as? RealCall)?.timeStat

fun Call.getQuicRtt(): Int? = (this as? RealCall)?.quicRtt

fun Call.setQuicRtt(rtt: Int) {
    (this as? RealCall)?.quicRtt = rtt
}

/** The IP being connected. */
fun Call.getTargetIp(): String? = (this as? RealCall)?.connectIpAddress

/** The DNS type of the route being connected. */
fun Call.getConnectRouteType(): Int? = (this as? RealCall)?.connectRouteType

fun Call.setNetworkType(type: NetworkType) {
    (this as? RealCall)?.networkType = type
}

/**
 * Each map entry becomes one header line, so a name can appear only once.
 */
fun Map<String, String>.toHeaders(): Headers = Headers.of(this)

/** Name to value; the values of a repeated name are joined with ",". */
fun Headers.toMap(): Map<String, String> = names().associateWith { values(it).joinToString(",") }
