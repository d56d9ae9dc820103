/*
 * Decides whether a config request may go out and how long to wait before it, using a six-part
 * comma list of minute values and a stored last-request time. updateParams must run first: it
 * loads the last request time and the active list, and it records the key that parseIntervals
 * falls back to. shouldRequest compares elapsed time with a randomly drawn minimum interval.
 * getDelayTime draws a random delay and keeps a per-productId call count in PreferenceStore.
 */
package com.heytap.nearx.tangramconfig.task

import android.text.TextUtils
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.util.PreferenceStore

/**
 * @Description: 根据本地时间戳进行更新
 */
class DelayController(private val config: CloudConfigCtrl) {

    /**
     * Epoch milliseconds of the last request, compared with System.currentTimeMillis; it stays 0
     * until updateParams or storeTimestamp sets it.
     */
    private var lastRequestTime: Long = 0
        set
    private var intervalParams = IntervalTimeParams()
    /**
     * Key of the stored interval list, set by updateParams; parseIntervals rereads it when a new
     * list is invalid.
     */
    private var currentKey: String = ""
    private val logger = config.logger

    companion object {
        private const val TAG = "Delay"
        private const val TAG_ABSOLUTETIME = "-ABSOLUTETIME"
        /**
         * All zeros mean no minimum interval and no delay; only the first five entries are read.
         */
        private val DEFAULT_INTERVALS: List<Long> = listOf(0, 0, 0, 0, 0, 0)
    }

    /**
     * 存入时间戳
     */
    fun storeTimestamp(key: String, timestamp: Long) {
        lastRequestTime = timestamp
        PreferenceStore.putLong(key, timestamp)
    }

    /**
     * 存入离散参数
     */
    fun storeIntervalParams(key: String, value: String) {
        if ((!TextUtils.isEmpty(value)) && isValidParams(value)) {
            val params = value.replace(" ", "")
            applyIntervalParams(params)
            PreferenceStore.putString(key, params)
        }
    }

    /**
     * 更新参数
     */
    fun updateParams(decentralized: Boolean, key: String, timeKey: String, intervalsConfig: String) {
        val storedParams = PreferenceStore.getString(key)
        lastRequestTime = PreferenceStore.getLong(timeKey)
        currentKey = key

        // Worked example with the built-in list: switch 1, a minimum interval drawn from
        // 1440..2880 minutes (86,400,000..172,800,000 ms), a threshold of 10080 minutes
        // (604,800,000 ms), and delay caps of 3 and 10 minutes (180,000 and 600,000 ms).
        val params = if (!TextUtils.isEmpty(intervalsConfig)) intervalsConfig.replace(" ", "") else "1,1440,2880,10080,3,10"
        // A stored list takes precedence over intervalsConfig. When decentralized is false, the
        // all-zero list is applied in both branches, so the minimum interval and both delay caps
        // are 0.
        if (TextUtils.isEmpty(storedParams)) {
            if (decentralized) {
                applyIntervalParams(params)
            } else {
                applyIntervalParams("0,0,0,0,0,0")
            }
        } else {
            if (decentralized) {
                logger.debug(TAG, "intervalParameter is $storedParams")
                applyIntervalParams(storedParams?.replace(" ", "")!!)
            } else {
                applyIntervalParams("0,0,0,0,0,0")
            }
        }
        logger.debug(TAG, "intervalParameter is $intervalParams")
    }

    /**
     * 是否分散更新
     */
    fun isDecentralized(): Boolean = intervalParams.decentralizedSwitch == 1L

    /**
     * Checks only that there are exactly six comma-separated parts; non-numeric parts are caught
     * later in parseIntervals.
     */
    fun isValidParams(params: String): Boolean {
        if (TextUtils.isEmpty(params)) return false
        val list = params.split(",")
        if (list.size != 6) {
            logger.debug(TAG, "$params" + "服务端设置未配置离散参数或格式不正确")
            return false
        }
        return true
    }

    /**
     * 判断是否已超过间隔时长
     */
    fun shouldRequest(): Boolean {
        // intervalRandom is drawn once per applyIntervalParams, so the same threshold holds until
        // parameters are applied again.
        val interval = intervalParams.intervalRandom
        return if (System.currentTimeMillis() - lastRequestTime >= interval) {
            true
        } else {
            logger.debug(TAG, "当前时间不满足请求必须间隔时间:${interval / 1000 / 60}minutes")
            false
        }
    }

    /**
     * 判断离散时长,返回值是毫秒,离散时间内随机
     */
    fun getDelayTime(): Long {
        // Starting from a stored count of 0, three calls each return a random delay and raise the
        // count to 3; the fourth call sees 3 > 2, resets the count and returns 1.
        if (isFrequencyExceeded()) {
            logger.debug(TAG, "不再请求延迟时间: 1 seconds")
            resetRequestCount()
            return 1
        } else {
            val intervalTimeParams = intervalParams
            // If more than maxInterval has passed since the last request, discreteTime1 is used,
            // otherwise discreteTime2. The delay is then drawn from 0 to that cap inclusive, so a
            // cap of 0 yields 0.
            val delay = if (System.currentTimeMillis() - lastRequestTime >= intervalTimeParams.maxInterval) {
                logger.debug(TAG, "离散时间1: ${intervalTimeParams.discreteTime1 / 1000}seconds")
                intervalTimeParams.discreteTime1
            } else {
                logger.debug(TAG, "离散时间2: ${intervalTimeParams.discreteTime2 / 1000}seconds")
                intervalTimeParams.discreteTime2
            }.let { delay -> ((0..delay).random()) }
            logger.debug(TAG, "请求延迟时间: ${delay / 1000}seconds")
            recordRequest()
            return delay
        }
    }

    /**
     * 记录请求次数
     */
    fun recordRequest() {
        val keyCtrlValue = "${config.productId}$TAG_ABSOLUTETIME"
        val requestCount = PreferenceStore.getLong(keyCtrlValue)
        PreferenceStore.putLong(keyCtrlValue, requestCount + 1)
    }

    /**
     * 重置请求次数
     */
    fun resetRequestCount() {
        val keyCtrlValue = "${config.productId}$TAG_ABSOLUTETIME"
        PreferenceStore.putLong(keyCtrlValue, 0)
    }

    /**
     * 判断是否请求次数超过阈值
     */
    fun isFrequencyExceeded(): Boolean {
        val keyCtrlValue = "${config.productId}$TAG_ABSOLUTETIME"
        val requestCount = PreferenceStore.getLong(keyCtrlValue)
        return requestCount > 2
    }

    /**
     * 分割,取值
     */
    private fun applyIntervalParams(params: String) {
        intervalParams = IntervalTimeParams().apply {
            parseIntervals(params).let {
                decentralizedSwitch = it[0]
                intervalRandom = it[1]
                maxInterval = it[2]
                discreteTime1 = it[3]
                discreteTime2 = it[4]
            }
        }
    }

    /**
     * 分割离散时长参数
     */
    private fun parseIntervals(params: String): List<Long> {
        // An invalid list falls back to the one stored under currentKey, then to
        // DEFAULT_INTERVALS. A non-numeric part, or a second value larger than the third (an empty
        // range, so random throws), is caught below and also gives the defaults.
        return try {
            var list = params.split(",")
            if (!isValidParams(params)) {
                val opParams = PreferenceStore.getString(currentKey)
                if (TextUtils.isEmpty(opParams) || opParams == null || !isValidParams(opParams)) {
                    return DEFAULT_INTERVALS
                } else {
                    list = opParams.split(",")
                }
            }
            // Minutes become milliseconds; the second and third parts bound the random minimum
            // interval, so six inputs yield five values.
            listOf<Long>(
                    list[0].toLong(),
                    (list[1].toLong() * 60 * 1000..list[2].toLong() * 60 * 1000).random(),
                    list[3].toLong() * 60 * 1000,
                    list[4].toLong() * 60 * 1000,
                    list[5].toLong() * 60 * 1000
            )
        } catch (e: Exception) {
            logger.debug(TAG, "analyzeParams 服务端设置未配置离散参数或格式不正确")
            logger.error(TAG, "analyzeParams $e")
            DEFAULT_INTERVALS
        }
    }
}
