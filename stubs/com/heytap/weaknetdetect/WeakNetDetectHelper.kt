// Stand-in for the weak-network diagnosis SDK's entry (com.heytap.weaknetdetect): init state, track sink and the
// cloud weights of the app-running / app-back-running detection.
package com.heytap.weaknetdetect

object WeakNetDetectHelper {
    @JvmStatic
    var isInit = false

    var infoReport: WeakNetDetectTrack? = null
        private set

    /** enable, ping, httpCall, system, rtt, lossRate */
    var appRunningWeights: List<Double> = emptyList()
        private set

    /** enable, ping, system */
    var appBackRunningWeights: List<Double> = emptyList()
        private set

    fun setInfoReport(track: WeakNetDetectTrack) {
        infoReport = track
    }

    fun setAppRunningWeights(enable: Int, ping: Double, httpCall: Double, system: Double, rtt: Double, lossRate: Double) {
        appRunningWeights = listOf(enable.toDouble(), ping, httpCall, system, rtt, lossRate)
    }

    fun setAppBackRunningWeights(enable: Int, ping: Double, system: Double) {
        appBackRunningWeights = listOf(enable.toDouble(), ping, system)
    }
}
