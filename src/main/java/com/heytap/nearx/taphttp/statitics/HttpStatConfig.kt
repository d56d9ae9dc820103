package com.heytap.nearx.taphttp.statitics

/**
 * Call statistics switch, the percentage of calls reported and the app's sink.
 */
class HttpStatConfig(
    val enable: Boolean = false,
    val sampleRatio: Int = 100,
    val statisticCaller: StatisticCallback? = null
) {
    override fun toString() = "HttpStatConfig(enable=$enable, sampleRatio=$sampleRatio)"
}
