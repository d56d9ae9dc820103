/*
 * Bridges the HTTP client to an optional weak-network detection library, touching that library
 * only after checking it is present. A lazily computed flag records once whether the library
 * classes load; each entry point checks it and wraps library calls so their failures are only
 * logged. Request results pass through send, scoring weights through the two config senders, and
 * detection results flow back through the tracking proxy into a TrackAdapter.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect

import com.heytap.common.Logger
import com.heytap.nearx.a.a.TrackAdapter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.weaknetdetect.WeakNetDetectHelper
import com.heytap.weaknetdetect.WeakNetDetectTrack
import com.heytap.weaknetdetect.httpCall.HttpCall
import com.heytap.weaknetdetect.httpCall.HttpCallData

/**
 * 弱网诊断功能相关的初始化和发送数据
 * 若当前项目未集成弱网诊断工具，则不会执行任何发送操作
 */
object WeakNetSendUtil {

    /**
     * Built once when the object is first initialized, so the thread id is that of the
     * initializing thread, not of later callers.
     */
    internal val TAG = "WeakNetSendUtil ${Thread.currentThread().id}"

    /**
     * 是否支持弱网诊断，集成了弱网诊断会返回true
     */
    val isSupportDetect: Boolean by lazy {
        // Reading isInit forces the library class to load; if it is absent, the resulting
        // Throwable (such as a missing class error) yields false. Being lazy, the answer is fixed
        // for the rest of the process.
        return@lazy try {
            WeakNetDetectHelper.isInit
            true
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * 使用弱网诊断能力
     */
    fun isEnableDetect(logger: Logger): Boolean {
        logger.debug(TAG, "isEnableDetect, isSupportDetect:$isSupportDetect")
        if (isSupportDetect) {
            // Unlike isSupportDetect, this is read on every call, so it reflects whether the
            // library has been initialized by now.
            val res = WeakNetDetectHelper.isInit
            logger.debug(TAG, "isEnableDetect, isInit:$res")
            return res
        }

        return false
    }

    /**
     * 代理弱网模块的数据埋点
     */
    fun proxyTrack(trackAdapter: TrackAdapter, logger: Logger) {
        logger.debug(TAG, "register weakNetDetect Track proxy, isSupportDetect:$isSupportDetect")
        if (isSupportDetect) {
            try {
                WeakNetDetectHelper.setInfoReport(object : WeakNetDetectTrack {
                    override fun detectResultTrack(trackMap: MutableMap<String, Double>): Boolean {
                        // Cleared first so leftover keys from an earlier event are not reported
                        // with this one.
                        if (trackAdapter.clear()) {
                            logger.debug(TAG, "trackAdapter has data, finish clear")
                        }

                        // Stays false if anything in the loop or the track call throws, telling
                        // the library the report failed.
                        var success = false
                        try {
                            val it = trackMap.entries.iterator()
                            logger.debug(TAG, "trackMap size: ${trackMap.size}")
                            while (it.hasNext()) {
                                val entry = it.next()
                                logger.debug(TAG, "trackMap, key: ${entry.key}, value: ${entry.value}")
                                // Doubles are stored as strings, e.g. 0.5 becomes "0.5".
                                trackAdapter.put(entry.key, entry.value.toString())
                            }

                            trackAdapter.track(HttpStatHelper.APP_CODE, HttpStatHelper.CATEGORY, "10013")
                            success = true
                        } catch (e: Exception) {
                            logger.error(TAG, "detectResultTrack, ${e.message}")
                        }
                        return success
                    }
                })
                logger.debug(TAG, "register weakNetDetect Track proxy success")
            } catch (e: Throwable) {
                logger.error(TAG, "register weakNetDetect Track proxy exception: ${e.message}")
            }
        }
    }

    /**
     * 发送请求结束的数据
     */
    fun send(callSuccess: Boolean, dnsSuccess: Boolean, connectSuccess: Boolean, connectFailReason: String, connectCostTime: Long, lossRate: Double, rtt: Int, logger: Logger) {
        logger.debug(TAG, "start send")
        // Requires the library to be initialized, not merely present, which is stricter than the
        // gate used by sendConfig.
        if (isEnableDetect(logger)) {
            try {
                HttpCall.setHttpCallScore(HttpCallData(callSuccess, dnsSuccess, connectSuccess, connectFailReason, connectCostTime, lossRate, rtt))
                logger.debug(TAG, "send end, callSuccess: $callSuccess, dnsSuccess: $dnsSuccess, connectSuccess: $connectSuccess" +
                        ",connectFailReason: $connectFailReason, connectCostTime: $connectCostTime, lossRate: $lossRate, rtt: $rtt")
            } catch (e: Throwable) {
                logger.error(TAG, "send exception: ${e.message}")
            }

        }
    }

    fun sendAppRunningData(dnsScore: Int, pingScore: Double, httpCallScore: Double, systemScore: Double, rtt: Double, lossRate: Double, logger: Logger) {
        sendConfig("sendAppRunningData", logger) {
            WeakNetDetectHelper.setAppRunningWeights(dnsScore, pingScore, httpCallScore, systemScore, rtt, lossRate)
        }
    }

    fun sendAppBackRunningData(dnsScore: Int, pingScore: Double, systemScore: Double, logger: Logger) {
        sendConfig("sendAppBackRunningData", logger) {
            WeakNetDetectHelper.setAppBackRunningWeights(dnsScore, pingScore, systemScore)
        }
    }

    /**
     * Shared gate for the config senders: skips silently when the library is absent and catches
     * any Throwable from the send block, so callers never see a failure.
     */
    private fun sendConfig(name: String, logger: Logger, send: () -> Unit) {
        logger.debug(TAG, "$name, isSupportDetect:$isSupportDetect")
        if (isSupportDetect) {
            try {
                send()
            } catch (e: Throwable) {
                logger.error(TAG, "$name exception: ${e.message}")
            }
        }
    }
}
