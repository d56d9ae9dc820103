// Stand-in for the weak-network diagnosis SDK's per-call data (com.heytap.weaknetdetect.httpCall).
package com.heytap.weaknetdetect.httpCall

data class HttpCallData(
    val callSuccess: Boolean,
    val dnsSuccess: Boolean,
    val connectSuccess: Boolean,
    val connectFailReason: String,
    val connectCostTime: Long,
    val lossRate: Double,
    val rtt: Int
)
