/*
 * Holds the cloud-controlled settings for foreground and background weak-network detection. The
 * latest entity of each kind is kept in memory and mirrored to SharedPreferences through its
 * toString(), and is read back by parsing the stored text as JSON. Every getter reads the entity
 * through its load method. It falls back to a companion default when the service center is null,
 * the entity is missing, a field fails to convert, or a weight lies outside 0..1. Only the first
 * setCloudConfigCtrl call warms both entities and subscribes to both cloud proxies. Each later
 * update replaces the entity, pushes the resolved values to WeakNetSendUtil, then persists the
 * entity.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import android.content.Context
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.okhttp.extension.weaknetdetect.WeakNetSendUtil
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import org.json.JSONObject

class WeakNetLogic {

    companion object {
        /**
         * Switch value returned whenever no usable cloud value exists, so collection stays on by
         * default.
         */
        const val ENABLE = 1

        //APP前台/后台运行的检测 Weights的默认值
        const val RTT_WEIGHTS = 0.7
        const val LOSS_RATE_WEIGHTS = 0.3
        /**
         * Foreground defaults: ping 0.2 + http call 0.4 + system 0.4 = 1.0, and rtt 0.7 + loss
         * rate 0.3 = 1.0. The getters check each weight on its own against 0..1, never the sum.
         */
        const val PING_SCORE_WEIGHTS = 0.2
        const val HTTP_CALL_SCORE_WEIGHTS = 0.4
        const val SYSTEM_SCORE_WEIGHTS = 0.4
        /**
         * Background defaults: ping 0.4 + system 0.6 = 1.0.
         */
        const val BACK_PING_SCORE_WEIGHTS = 0.4
        const val BACK_SYSTEM_SCORE_WEIGHTS = 0.6
    }

    /**
     * SharedPreferences file and the two keys under which each entity's string form is stored.
     */
    private var fileNameWeakNetConfig = "WNDCloudConfig"
    private var keyAppBackGroundRunningDetectConfig = "AppBackGroundRunningDetectConfig"
    private var keyAppRunningDetectConfig = "AppRunningDetectConfig"
    private val TAG = "WeakNetLogic"

    /**
     * In-memory foreground entity; null until loaded from preferences or delivered by the cloud
     * subscription.
     */
    private var appRunningDetectEntity: AppRunningDetectEntity? = null

    private var appBackGroundRunningDetectEntity: AppBackGroundRunningDetectEntity? = null
    
    /**
     * Written only inside the synchronized block of setCloudConfigCtrl; volatile so other threads
     * see the set flag.
     */
    @Volatile
    private var hasInit: Boolean = false

    /**
     * A null context skips persisting entirely. A null entity removes the key, so a later cold
     * load finds nothing instead of an older config.
     */
    private fun saveAppRunningCache(
        context: Context?,
        appRunningDetectEntity: AppRunningDetectEntity?
    ) {
        if (context == null) {
            return
        }

        if (appRunningDetectEntity != null) {
            SharedPreferencesUtil.putString(
                context,
                fileNameWeakNetConfig,
                keyAppRunningDetectConfig,
                appRunningDetectEntity.toString()
            )
        } else {
            SharedPreferencesUtil.remove(context, fileNameWeakNetConfig, keyAppRunningDetectConfig)
        }
    }

    /**
     * The in-memory entity always wins, so preferences are read only while it is null. Without a
     * service center there is no context, so the field is returned as is. A missing, empty or
     * unparsable stored value leaves the field null, so every later call reads and parses
     * preferences again.
     */
    private fun loadAppRunningData(serviceCenter: HeyCenter?): AppRunningDetectEntity? {
        if (serviceCenter == null) {
            return appRunningDetectEntity
        }

        if (appRunningDetectEntity != null) {
            return appRunningDetectEntity
        }

        return SharedPreferencesUtil.getString(
            serviceCenter.context,
            fileNameWeakNetConfig,
            keyAppRunningDetectConfig,
            ""
        )
            ?.takeIf { !it.isNullOrEmpty() }
            ?.let {
                // If JSONObject or json2Entry throws, the failure is only logged and the field
                // stays null, so null is returned.
                try {
                    val result = JSONObject(it)
                    appRunningDetectEntity =
                        AppRunningDetectEntity.json2Entry(result)
                } catch (e: Exception) {
                    serviceCenter.logger.debug(
                        TAG,
                        "HubbleConfigLogic:loadData" + e.message)
                }
                appRunningDetectEntity
            } ?: let {
            appRunningDetectEntity = null
            appRunningDetectEntity
        }
    }

    /**
     * Mirrors saveAppRunningCache for the background entity and its own key.
     */
    private fun saveAppBackGroundRunningCache(
        context: Context?,
        appBackGroundRunningDetectEntity: AppBackGroundRunningDetectEntity?
    ) {
        if (context == null) {
            return
        }

        if (appBackGroundRunningDetectEntity != null) {
            SharedPreferencesUtil.putString(
                context,
                fileNameWeakNetConfig,
                keyAppBackGroundRunningDetectConfig,
                appBackGroundRunningDetectEntity.toString()
            )
        } else {
            SharedPreferencesUtil.remove(context, fileNameWeakNetConfig, keyAppBackGroundRunningDetectConfig)
        }
    }

    /**
     * Same lookup order as loadAppRunningData: memory first, then the preferences key for
     * background, with parse failures leaving null.
     */
    private fun loadAppBackGroundRunningData(serviceCenter: HeyCenter?): AppBackGroundRunningDetectEntity? {
        if (serviceCenter == null) {
            return appBackGroundRunningDetectEntity
        }

        if (appBackGroundRunningDetectEntity != null) {
            return appBackGroundRunningDetectEntity
        }

        return SharedPreferencesUtil.getString(
            serviceCenter.context,
            fileNameWeakNetConfig,
            keyAppBackGroundRunningDetectConfig,
            ""
        )
            ?.takeIf { !it.isNullOrEmpty() }
            ?.let {
                try {
                    val result = JSONObject(it)
                    appBackGroundRunningDetectEntity =
                        AppBackGroundRunningDetectEntity.json2Entry(result)
                } catch (e: Exception) {
                    serviceCenter.logger.debug(
                        TAG,
                        "HubbleConfigLogic:loadData" + e.message)
                }
                appBackGroundRunningDetectEntity
            } ?: let {
            appBackGroundRunningDetectEntity = null
            appBackGroundRunningDetectEntity
        }
    }

    /**
     * 获取APP前台运行检测是否采集开关
     */

    fun getAppRunningEnable(serviceCenter: HeyCenter?): Int {
        // Without a service center nothing can be loaded, so collection defaults to enabled.
        if (serviceCenter == null) {
            return ENABLE
        }
        val appRunningDetectEntity = loadAppRunningData(serviceCenter)
        return appRunningDetectEntity?.let {
            try {
                // A value that fails to convert is logged and treated as ENABLE instead of
                // propagating.
                it.enable.toInt()
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppRunningEnable" + e.message)
                ENABLE
            }
        } ?: ENABLE

    }

    /**
     * 获取APP后台运行检测是否采集开关
     */

    fun getAppBackRunningEnable(serviceCenter: HeyCenter?): Int {
        // Background switch follows the same null, missing and conversion-failure fallbacks to
        // ENABLE as the foreground one.
        if (serviceCenter == null) {
            return ENABLE
        }
        val appBackRunningDetectEntity = loadAppBackGroundRunningData(serviceCenter)
        return appBackRunningDetectEntity?.let {
            try {
                it.enable.toInt()
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppBackRunningEnable" + e.message)
                ENABLE
            }
        } ?: ENABLE

    }
    /**
     * 获取APP前台运行检测RTT weights云控值
     */

    fun getAppRunningRttWeights(serviceCenter: HeyCenter?): Double {
        if (serviceCenter == null) {
            return RTT_WEIGHTS
        }
        val appRunningDetectEntity = loadAppRunningData(serviceCenter)
        return appRunningDetectEntity?.let {
            try {
                val rttWeights = it.rttWeights.toDouble()
                // Bounds are inclusive: 0.0 and 1.0 pass through, while 1.5 or -0.1 gives 0.7. The
                // `return` inside the inline let exits the whole function with the default.
                if (rttWeights < 0 || rttWeights > 1) {
                    return RTT_WEIGHTS
                } else {
                    rttWeights
                }
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppRunningRttWeights" + e.message)
                RTT_WEIGHTS
            }
        } ?: RTT_WEIGHTS

    }
    /**
     * 获取APP前台运行检测LOSS_RATE weights云控值
     */

    fun getAppRunningLossRateWeights(serviceCenter: HeyCenter?): Double {
        if (serviceCenter == null) {
            return LOSS_RATE_WEIGHTS
        }
        val appRunningDetectEntity = loadAppRunningData(serviceCenter)
        return appRunningDetectEntity?.let {
            try {
                // For example, a cloud value of 2 yields 0.3, and 0.25 is returned unchanged.
                val lossRateWeights = it.lossRateWeights.toDouble()
                if (lossRateWeights < 0 || lossRateWeights > 1) {
                    return LOSS_RATE_WEIGHTS
                } else {
                    lossRateWeights
                }
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppRunningLossRateWeights" + e.message)
                LOSS_RATE_WEIGHTS
            }
        } ?: LOSS_RATE_WEIGHTS

    }

    /**
     * 获取APP前台运行检测PING_SCORE weights云控值
     */

    fun getAppRunningPingScoreWeights(serviceCenter: HeyCenter?): Double {
        if (serviceCenter == null) {
            return PING_SCORE_WEIGHTS
        }
        val appRunningDetectEntity = loadAppRunningData(serviceCenter)
        return appRunningDetectEntity?.let {
            try {
                // Same range rule with default 0.2, so an out-of-range ping weight gives 0.2.
                val pingScoreWeights = it.pingScoreWeights.toDouble()
                if (pingScoreWeights < 0 || pingScoreWeights > 1) {
                    return PING_SCORE_WEIGHTS
                } else {
                    pingScoreWeights
                }
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppRunningPingScoreWeights" + e.message)
                PING_SCORE_WEIGHTS
            }
        } ?: PING_SCORE_WEIGHTS

    }

    /**
     * 获取APP前台运行检测HTTP_CALL_SCORE weights云控值
     */

    fun getAppRunningHttpCallScoreWeights(serviceCenter: HeyCenter?): Double {
        if (serviceCenter == null) {
            return HTTP_CALL_SCORE_WEIGHTS
        }
        val appRunningDetectEntity = loadAppRunningData(serviceCenter)
        return appRunningDetectEntity?.let {
            try {
                // Range 0..1 inclusive; anything outside, or a conversion failure, yields 0.4.
                val httpCallScoreWeights = it.httpCallScoreWeights.toDouble()
                if (httpCallScoreWeights < 0 || httpCallScoreWeights > 1) {
                    return HTTP_CALL_SCORE_WEIGHTS
                } else {
                    httpCallScoreWeights
                }
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppRunningHttpCallScoreWeights" + e.message)
                HTTP_CALL_SCORE_WEIGHTS
            }
        } ?: HTTP_CALL_SCORE_WEIGHTS

    }

    /**
     * 获取APP前台运行检测SYSTEM_SCORE weights云控值
     */

    fun getAppRunningSystemScoreWeights(serviceCenter: HeyCenter?): Double {
        if (serviceCenter == null) {
            return SYSTEM_SCORE_WEIGHTS
        }
        val appRunningDetectEntity = loadAppRunningData(serviceCenter)
        return appRunningDetectEntity?.let {
            try {
                // Same 0..1 rule with default 0.4, so the foreground system weight is checked
                // apart from the ping and http call weights.
                val systemScoreWeights = it.systemScoreWeights.toDouble()
                if (systemScoreWeights < 0 || systemScoreWeights > 1) {
                    return SYSTEM_SCORE_WEIGHTS
                } else {
                    systemScoreWeights
                }
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppRunningSystemScoreWeights" + e.message)
                SYSTEM_SCORE_WEIGHTS
            }
        } ?: SYSTEM_SCORE_WEIGHTS

    }


    /**
     * 获取APP后台运行检测PING_SCORE weights云控值
     */

    fun getAppBackRunningPingScoreWeights(serviceCenter: HeyCenter?): Double {
        if (serviceCenter == null) {
            return BACK_PING_SCORE_WEIGHTS
        }
        val appBackRunningDetectEntity = loadAppBackGroundRunningData(serviceCenter)
        return appBackRunningDetectEntity?.let {
            try {
                // Reads the background entity's ping weight; an out-of-range value falls back to
                // 0.4, not the foreground default of 0.2.
                val pingScoreWeights = it.pingScoreWeights.toDouble()
                if (pingScoreWeights < 0 || pingScoreWeights > 1) {
                    return BACK_PING_SCORE_WEIGHTS
                } else {
                    pingScoreWeights
                }
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppBackRunningPingScoreWeights" + e.message)
                BACK_PING_SCORE_WEIGHTS
            }
        } ?: BACK_PING_SCORE_WEIGHTS

    }
    /**
     * 获取APP后台运行检测SYSTEM_SCORE weights云控值
     */

    fun getAppBackRunningSystemScoreWeights(serviceCenter: HeyCenter?): Double {
        if (serviceCenter == null) {
            return BACK_SYSTEM_SCORE_WEIGHTS
        }
        val appBackRunningDetectEntity = loadAppBackGroundRunningData(serviceCenter)
        return appBackRunningDetectEntity?.let {
            try {
                // Background system weight; an out-of-range value or a conversion failure gives
                // 0.6.
                val systemScoreWeights = it.systemScoreWeights.toDouble()
                if (systemScoreWeights < 0 || systemScoreWeights > 1) {
                    return BACK_SYSTEM_SCORE_WEIGHTS
                } else {
                    systemScoreWeights
                }
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "WeakNetLogic:getAppBackRunningSystemScoreWeights" + e.message)
                BACK_SYSTEM_SCORE_WEIGHTS
            }
        } ?: BACK_SYSTEM_SCORE_WEIGHTS

    }

    /**
     * 设置Hubble CloudConfigCtrl
     */
    fun setCloudConfigCtrl(
        cloudConfigCtrl: CloudConfigCtrl,
        serviceCenter: HeyCenter
    ) {
        // The lock makes the check-and-set of hasInit atomic. A second caller returns here before
        // reaching the subscriptions, so the proxies are subscribed only once per instance.
        synchronized(this) {
            if (hasInit) {
                return
            }
            // Loading both entities before subscribing fills memory from preferences, so getters
            // have cached values before any cloud update arrives.
            loadAppRunningData(serviceCenter)
            loadAppBackGroundRunningData(serviceCenter)
            hasInit = true

        }

        // Subscriptions are made outside the lock, after hasInit is set.
        cloudConfigCtrl.createProxy(WeakNetConfigAppRunningService::class.java)
            .appRunningDetect.subscribe { appRunningDetectEntity ->
                try {
                    // Assign before calling the getters: they return the in-memory entity first,
                    // so they resolve the new cloud values.
                    this.appRunningDetectEntity = appRunningDetectEntity
                    // Values go out through the getters, so out-of-range or unconvertible fields
                    // reach the sender as defaults.
                    WeakNetSendUtil.sendAppRunningData(
                        getAppRunningEnable(serviceCenter),
                        getAppRunningPingScoreWeights(serviceCenter),
                        getAppRunningHttpCallScoreWeights(serviceCenter),
                        getAppRunningSystemScoreWeights(serviceCenter),
                        getAppRunningRttWeights(serviceCenter),
                        getAppRunningLossRateWeights(serviceCenter),
                        serviceCenter.logger
                    )
                    serviceCenter.logger.debug(
                        TAG,
                        "CloudConfig#AppRunningDetectEntity: ${this.appRunningDetectEntity}")
                    // Saving comes last and sits inside the same try, so an exception in sending
                    // or logging skips persisting, while the in-memory entity keeps the new value.
                    saveAppRunningCache(serviceCenter.context, this.appRunningDetectEntity)
                } catch (e: Exception) {
                    serviceCenter.logger.debug(
                        TAG,
                        "WeakNetLogic:setCloudConfigCtrl" + e.message)
                }

            }
        // Background path: the same order of assign, send, log and save, with only the switch,
        // ping and system values sent.
        cloudConfigCtrl.createProxy(WeakNetConfigAppBackRunningService::class.java)
            .appBackGroundRunningDetect.subscribe { appBackGroundRunningDetectEntity ->
                try {
                    this.appBackGroundRunningDetectEntity = appBackGroundRunningDetectEntity
                    WeakNetSendUtil.sendAppBackRunningData(
                        getAppBackRunningEnable(serviceCenter),
                        getAppBackRunningPingScoreWeights(serviceCenter),
                        getAppBackRunningSystemScoreWeights(serviceCenter),
                        serviceCenter.logger
                    )
                    serviceCenter.logger.debug(
                        TAG,
                        "CloudConfig#AppBackGroundRunningDetectEntity: ${this.appBackGroundRunningDetectEntity}")
                    saveAppBackGroundRunningCache(
                        serviceCenter.context,
                        this.appBackGroundRunningDetectEntity
                    )
                } catch (e: Exception) {
                    serviceCenter.logger.debug(
                        TAG,
                        "WeakNetLogic:setCloudConfigCtrl" + e.message)
                }

            }
    }

}
