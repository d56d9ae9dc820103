/*
 * One shared instance checks request timings, bandwidth and failures and writes a warning through
 * the logger for each weak-network finding. attach must come first: until then config is null and
 * the delay and bandwidth checks return at once, while hubbleOpen gates every check. Delay samples
 * are kept per type ("dns", "connect", "header") in a map that only synchronized methods touch. A
 * bandwidth sample is a pair of calls: checkAndStartCalculationBandwidth records the
 * received-bytes counter and the start time, and endBandwidthDetect reads the counter again and
 * compares the rate with the configured floor.
 */
package com.heytap.nearx.okhttp.extension.hubble.weaknet

import android.content.Context
import android.net.TrafficStats
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.hubble.HubbleCache
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigLogic
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException

/**
 * 弱网检测: 每个时间片(timeSlice 个样本)的 dns/连接/首包耗时总和与云控阈值比较, 采样带宽与云控带宽比较, 归类失败原因
 */
class WeakNetDetectManager private constructor(private var logger: Logger?) {

    @Volatile
    private var hubbleOpen = false

    @Volatile
    private var center: HeyCenter? = null

    @Volatile
    private var config: HubbleConfigLogic? = null

    private val samples = HashMap<String, MutableList<Long>>()

    /**
     * -1 means no bandwidth sample is running.
     */
    private var bandwidthStartBytes = -1L
    private var bandwidthStartTime = 0L

    /**
     * Null until attach.
     */
    val context: Context? get() = center?.context

    @Synchronized
    fun attach(center: HeyCenter, config: HubbleConfigLogic) {
        // Partial time slices gathered under the previous config are dropped.
        samples.clear()
        this.center = center
        this.config = config
        logger = center.logger
        // Overwrites any value given through setHubbleOpen.
        hubbleOpen = config.isHubbleOpen(center)
    }

    fun isHubbleOpen() = hubbleOpen

    fun setHubbleOpen(open: Boolean) {
        hubbleOpen = open
    }

    fun checkDnsTimeDelay(deltaTime: Long, nowTime: Long) =
        checkDelay("dns", deltaTime, nowTime) { it.getDnsDelayConfig(center) }

    fun checkConnectTimeDelay(deltaTime: Long, nowTime: Long) =
        checkDelay("connect", deltaTime, nowTime) { it.getConnectDelayConfig(center) }

    fun checkHeaderTimeDelay(deltaTime: Long, nowTime: Long) =
        checkDelay("header", deltaTime, nowTime) { it.getHeaderDelayConfig(center) }

    @Synchronized
    private fun checkDelay(type: String, deltaTime: Long, nowTime: Long, threshold: (HubbleConfigLogic) -> Long) {
        val logic = config
        // A non-null config means attach ran, so center is set for the config getters.
        if (!hubbleOpen || logic == null) return
        val slice = samples.getOrPut(type) { mutableListOf() }
        slice.add(deltaTime)
        // e.g. slice size 3 and samples 100, 200, 400 make 700; with a threshold of 500 this
        // reports "dns delay 700 ms" and starts a new slice. A slice size of 0 or less closes a
        // slice with every sample.
        if (slice.size >= logic.getTimeSliceConfig(center)) {
            val total = slice.sum()
            slice.clear()
            if (total > threshold(logic)) report("$type delay $total ms", nowTime)
        }
    }

    @Synchronized
    fun checkAndStartCalculationBandwidth(callStartTime: Long): Boolean {
        // && binds before ||: a new sample may start when none is running, or when the running one
        // began at least 60000 ms earlier, e.g. started at 1000, refused at 30000, restarted at
        // 70000.
        if (!hubbleOpen || bandwidthStartBytes >= 0 && callStartTime - bandwidthStartTime < BANDWIDTH_SAMPLE_MAX_MS) return false
        bandwidthStartTime = callStartTime
        bandwidthStartBytes = TrafficStats.getTotalRxBytes()
        // TrafficStats gives -1 where the counter is unsupported, so the answer is false and no
        // sample counts as running.
        return bandwidthStartBytes >= 0
    }

    @Synchronized
    fun endBandwidthDetect(deltaTime: Long, endTime: Long, networkType: String, isp: String, protocol: String) {
        val start = bandwidthStartBytes
        // Cleared first, so a new sample can start even when this one is dropped below.
        bandwidthStartBytes = -1L
        val logic = config
        val end = TrafficStats.getTotalRxBytes()
        // end < start means the counter went back; deltaTime <= 0 would leave no time to rate
        // bytes over.
        if (!hubbleOpen || logic == null || start < 0 || end < start || deltaTime <= 0) return
        val bandwidth = WeakNetHelper.calculationBandwidth(start, end, deltaTime)
        if (bandwidth < logic.getBandWidthConfig(center)) {
            val signal = WeakNetHelper.getSignalValue(networkType, context)
            report("bandwidth $bandwidth Mbps, signal $signal, $networkType $isp $protocol", endTime)
        }
    }

    /**
     * Not synchronized: it reads only the volatile switch and the given values.
     */
    fun checkFailReason(ioe: IOException, deltaTime: Long, nowTime: Long, networkType: String, isp: String, protocol: String) {
        if (!hubbleOpen) return
        // A timeout such as SocketTimeoutException falls under InterruptedIOException; any other
        // IOException returns without a report.
        val reason = when (ioe) {
            is UnknownHostException -> "dns fail"
            is ConnectException -> "connect fail"
            is InterruptedIOException -> "timeout"
            else -> return
        }
        report("$reason after $deltaTime ms: ${ioe.javaClass.name}, $networkType $isp $protocol", nowTime)
    }

    private fun report(reason: String, time: Long) {
        // Nothing is written while no logger is set.
        logger?.warn(HubbleCache.TAG, "WeakNetDetectManager: weak network at $time, $reason")
    }

    companion object {
        /** 带宽采样未结束(如请求失败)超过该时长后允许重新开始 */
        private const val BANDWIDTH_SAMPLE_MAX_MS = 60_000L

        @Volatile
        private var instance: WeakNetDetectManager? = null

        /**
         * Double-checked creation: the logger only counts on the first call, and attach later
         * replaces it with the center's logger.
         */
        @JvmStatic
        fun getInstance(logger: Logger?): WeakNetDetectManager = instance ?: synchronized(this) {
            instance ?: WeakNetDetectManager(logger).also { instance = it }
        }
    }
}
