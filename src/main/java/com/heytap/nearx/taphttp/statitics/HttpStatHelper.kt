/*
 * Samples calls against the config's switch and percentage, then collects connection, error and
 * result details into the CallStat that callStart returns. The network stack feeds that object
 * through connAcquire, connFailed, callResponseHeadersEnd, callException and callEnd. A body
 * callback then flattens it into an ordered string map and hands the map to the app's
 * StatisticCallback, tagged with the HTTP or QUIC event id. A null CallStat means the call was not
 * sampled, and nothing more is recorded for it.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.heytap.common.Logger
import com.heytap.common.a.NetworkType
import com.heytap.common.bean.DnsType
import com.heytap.common.manager.DeviceInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.io.IOException
import java.util.concurrent.ThreadLocalRandom
import com.heytap.common.device.DeviceInfo as IDeviceInfo

/**
 * Fills one [CallStat] per sampled call and reports it to the app's [StatisticCallback] when the call ends.
 */
class HttpStatHelper(
    private val heyCenter: HeyCenter,
    private val config: HttpStatConfig,
    sp: SharedPreferences,
    private val deviceInfo: DeviceInfo
) {
    /**
     * The app code and category go unchanged as the first arguments of every recordCustomEvent
     * call; report picks the QUIC event id only when the QUIC body callback triggered it.
     */
    companion object {
        const val APP_CODE = 20214
        const val CATEGORY = "10000"
        const val EVENT_HTTP = "10001"
        const val EVENT_QUIC = "10002"
        private const val TAG = "HttpStat"
    }

    init {
        // This is assigned on a shared member, so each new helper overwrites whatever sink an
        // earlier helper set there.
        TrackException.callback = config.statisticCaller
    }

    fun getLogger(): Logger = heyCenter.getLogger()

    fun getContext(): Context = heyCenter.getContext()

    fun getDeviceInfo(): IDeviceInfo = deviceInfo

    fun getStatisticSdkCaller(): StatisticCallback? = config.statisticCaller

    fun callStart(host: String, path: String, networkType: NetworkType): CallStat? {
        // nextInt(100) yields 0 to 99, so a ratio of 30 keeps the values 0 to 29, about 30 calls
        // in 100; a ratio of 100 keeps every call, and 0 or less keeps none.
        if (!config.enable || ThreadLocalRandom.current().nextInt(100) >= config.sampleRatio) return null
        return CallStat(host, path, networkType.name)
    }

    fun connAcquire(stat: CallStat, ip: String, dnsType: DnsType, network: NetworkType) {
        stat.commonStat.apply {
            targetIp = ip
            this.dnsType = dnsType.value()
            networkType = network.name
            // Each acquired connection appends one entry, so a call that connects more than once
            // reports all of them comma-joined, in order.
            protocols.add(protocol)
        }
    }

    fun connFailed(stat: CallStat, ip: String, dnsType: DnsType, e: IOException) {
        stat.commonStat.dnsType = dnsType.value()
        // Failures accumulate as "connect <ip>:<exception class>:<message>;", so several attempts
        // read as one semicolon-separated string.
        stat.httpStat.errorMessage.append("connect $ip:").append(e.javaClass.name).append(':').append(e.message).append(';')
    }

    fun callResponseHeadersEnd(stat: CallStat, code: Int) {
        stat.commonStat.code = code
    }

    fun callException(stat: CallStat, e: IOException) {
        // On HTTP_3 the text goes to the QUIC record, which only the QUIC report outputs as its
        // error field.
        val message = if (stat.commonStat.protocol == "HTTP_3") stat.quicStat.quicErrorMessage else stat.httpStat.errorMessage
        message.append(e.javaClass.name).append(':').append(e.message).append(';')
    }

    fun callEnd(stat: CallStat, success: Boolean) {
        // Once bodyException is set, the call's result is left as it was, and the body report
        // decides the outcome instead.
        if (!stat.bodyException) stat.commonStat.isSuccess = success
    }

    fun callHttpBody(stat: CallStat, success: Boolean) = report(stat, success, false)

    fun callQuicBody(stat: CallStat, success: Boolean) = report(stat, success, true)

    private fun report(stat: CallStat, bodySuccess: Boolean, quic: Boolean) {
        val caller = config.statisticCaller ?: return
        val common = stat.commonStat
        // "success" is true only when both the call and its body succeeded. "protocol" falls back
        // to the single protocol field when no connection was recorded. total_time uses the uptime
        // clock, the same clock as CallStat's startTime.
        val map = linkedMapOf(
            "host" to common.host, "path" to common.path, "network" to common.networkType,
            "net_type" to deviceInfo.getNetworkType(), "isp" to deviceInfo.getIsp(),
            "protocol" to common.protocols.joinToString(",").ifEmpty { common.protocol },
            "target_ip" to common.targetIp, "dns_type" to common.dnsType.toString(),
            "code" to common.code.toString(), "success" to (common.isSuccess && bodySuccess).toString(),
            "body_success" to bodySuccess.toString(),
            "total_time" to (SystemClock.uptimeMillis() - common.startTime).toString()
        )
        if (quic) {
            stat.quicStat.run {
                map += listOf("dns_time" to "$quicDnsTime", "connect_time" to "$quicConnectTime",
                    "header_time" to "$quicHeaderTime", "body_time" to "$quicBodyTime", "rtt" to "$quicRtt",
                    "domain" to quicDomain, "error" to quicErrorMessage.toString())
            }
        } else {
            stat.httpStat.run {
                map += listOf("dns_time" to dnsTimes.joinToString(","), "connect_time" to connectTimes.joinToString(","),
                    "tls_time" to tlsTimes.joinToString(","), "request_time" to requestTimes.joinToString(","),
                    "header_time" to responseHeaderTimes.joinToString(","), "body_time" to "$bodyTime",
                    "extra_time" to extraTimes.joinToString(";"), "error" to errorMessage.toString())
            }
        }
        // Extras are added last, so a tracker key equal to a built-in one replaces the built-in
        // value.
        map += stat.extras
        getLogger().debug(TAG, "report $map")
        // A throwing sink is only logged, so a statistics failure does not reach the code that
        // made the call.
        try {
            caller.recordCustomEvent(getContext(), APP_CODE, CATEGORY, if (quic) EVENT_QUIC else EVENT_HTTP, map)
        } catch (t: Throwable) {
            getLogger().error(TAG, "statistic callback failed", t)
        }
    }
}
