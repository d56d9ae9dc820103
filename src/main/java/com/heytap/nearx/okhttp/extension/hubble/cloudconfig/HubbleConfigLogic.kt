/*
 * Holds the Hubble settings delivered by cloud config and returns each value with a fallback
 * default. setCloudConfigCtrl does its work once per instance: it primes the entity from
 * SharedPreferences, attaches this object to WeakNetDetectManager, then subscribes to the config
 * service. Each delivered entity replaces the one in memory, updates the manager's on/off switch
 * and is written back to preferences. Every getter goes through loadData, which reads preferences
 * only while no entity is held, so after the first load all reads come from the field.
 */
package com.heytap.nearx.okhttp.extension.hubble.cloudconfig

import android.content.Context
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import org.json.JSONObject

class HubbleConfigLogic {

    private val TAG = "HubbleConfigLogic"

    /**
     * Volatile so the unlocked check in setCloudConfigCtrl sees the write made inside the lock,
     * forming a double-checked guard.
     */
    @Volatile
    private var hasInit = false //cloudConfigCtrl 是否已经初始化

    /**
     * Shared by the subscription callback and the getters; while null, getters return the
     * companion defaults.
     */
    private var hubbleConfigEntity: HubbleConfigEntity? = null//接口返回的业务信息

    /**
     * Used both as the preferences file name and as the key inside it, so loadData and saveCache
     * pass it twice.
     */
    private var prefsName = "HubbleConfig"//用来作为props 文件名称,此处实际也可作为key

    companion object {
        //默认采集时长
        const val BAND_WIDTH_DEFAULT = 0.2f

        //默认采集时间间隔 DNS写5组数据时长
        const val DNS_DELAY_DEFAULT: Long = 348

        //默认采集时间间隔 TCP写5组数据时长
        const val CONNECT_DELAY_DEFAULT: Long = 745

        //默认采集时间间隔 首包时长总和
        const val HEADER_DELAY_DEFAULT: Long = 728

        //默认时间片大小
        const val TIME_SLICE_DEFAULT = 5

        //默认缓存时间间隔/min 10分钟
        const val HUBBLE_REPORT_INTERVAL_DEFAULT: Long = 10

        //默认缓存条数
        const val HUBBLE_CACHE_MIN_SIZE_DEFAULT = 100

        //默认上报开关
        const val HUBBLE_REPORT_IS_OPEN = false

    }


    fun setCloudConfigCtrl(cloudConfigCtrl: CloudConfigCtrl, center: HeyCenter) {
        if (!hasInit) {
            synchronized(this) {
                // This return leaves the whole method, so a thread that lost the race also skips
                // the subscription below and only the first caller subscribes.
                if (hasInit) return
                   // Loads any cached entity before attaching, so getters called from here on see
                   // stored values while the cloud answer is pending.
                   loadData(center)
                WeakNetDetectManager.getInstance(center.logger).attach(center, this)
                // Set only after loadData and attach finish; if either throws, hasInit stays false
                // and a later call starts over.
                hasInit = true
            }


            cloudConfigCtrl.create(HubbleConfigService::class.java).getHubbleConfig()
                .subscribe {

                try {
                    // Once the field is non-null, loadData stops reading preferences, so every
                    // getter sees this value from now on.
                    hubbleConfigEntity = it

                    //Hubble功能开关初始化
                    WeakNetDetectManager.getInstance(center.logger)?.setHubbleOpen(isHubbleOpen(center))


                    center.logger.debug(
                        "HubbleLog",
                        "CloudConfig#HubbleConfigEntity: isOpen = ${hubbleConfigEntity?.isOpen()}， " +
                                "connectDelay = ${hubbleConfigEntity?.getConnectDelay()}"
                    )

                    // Persists the new value so loadData can parse it again on a later start.
                    saveCache(center?.context, hubbleConfigEntity)

                } catch (e: Exception) {

                    center.logger.debug(
                        TAG,
                       "HubbleConfigLogic:setCloudConfigCtrl" + e.message)
                }

            }
        }
    }

    /**
     * With no entity the result is HUBBLE_REPORT_IS_OPEN, which is false.
     */
    fun isHubbleOpen(serviceCenter: HeyCenter?): Boolean {
        return loadData(serviceCenter)?.isOpen() ?: HUBBLE_REPORT_IS_OPEN
    }


    fun getDnsDelayConfig(serviceCenter: HeyCenter?): Long {
        val entity = loadData(serviceCenter)
        var dnsDelay = DNS_DELAY_DEFAULT
        if (entity != null) {
            dnsDelay = entity.getDnsDelay().toLong()
            // Every getter below uses the same fallback: a stored 0 or -5 gives 348 here, while
            // 500 is returned as 500.
            if (dnsDelay <= 0) {//防止服务端返回负数
                dnsDelay = DNS_DELAY_DEFAULT
            }
        }
        return dnsDelay
    }

    fun getConnectDelayConfig(serviceCenter: HeyCenter?): Long {
        val entity = loadData(serviceCenter)
        var connectDelay = CONNECT_DELAY_DEFAULT
        if (entity != null) {
            connectDelay = entity.getConnectDelay().toLong()
            if (connectDelay <= 0) {//防止服务端返回负数
                connectDelay = CONNECT_DELAY_DEFAULT
            }
        }
        return connectDelay
    }

    fun getHeaderDelayConfig(serviceCenter: HeyCenter?): Long {
        val entity = loadData(serviceCenter)
        var headerDelay = HEADER_DELAY_DEFAULT
        if (entity != null) {
            headerDelay = entity.getHeaderDelay().toLong()
            if (headerDelay <= 0) {//防止服务端返回负数
                headerDelay = HEADER_DELAY_DEFAULT
            }
        }
        return headerDelay
    }


    fun getBandWidthConfig(serviceCenter: HeyCenter?): Float {
        val entity = loadData(serviceCenter)
        var bandWidth = BAND_WIDTH_DEFAULT
        if (entity != null) {
            // Fractional values are kept, so 0.5 stays 0.5, while 0 or less becomes 0.2.
            bandWidth = entity.getBandWidth().toFloat()
            if (bandWidth <= 0) {//防止服务端返回负数
                bandWidth = BAND_WIDTH_DEFAULT
            }
        }
        return bandWidth
    }


    fun getTimeSliceConfig(serviceCenter: HeyCenter?): Int {
        val entity = loadData(serviceCenter)
        var timeSlice = TIME_SLICE_DEFAULT
        if (entity != null) {
            timeSlice = entity.getTimeSlice().toInt()
            if (timeSlice <= 0) {//防止服务端返回负数
                timeSlice = TIME_SLICE_DEFAULT
            }
        }
        return timeSlice
    }

    fun getReportIntervalTime(serviceCenter: HeyCenter?): Long {
        val entity = loadData(serviceCenter)
        var reportInterval: Long = HUBBLE_REPORT_INTERVAL_DEFAULT
        if (entity != null) {
            reportInterval = entity.getReportInterval().toLong()
            if (reportInterval <= 0) {//防止服务端返回负数
                reportInterval = HUBBLE_REPORT_INTERVAL_DEFAULT
            }
        }
        return reportInterval
    }

    fun getHubbleCacheMinSize(serviceCenter: HeyCenter?): Int {
        val entity = loadData(serviceCenter)
        var dbCacheMinSize = HUBBLE_CACHE_MIN_SIZE_DEFAULT
        if (entity != null) {
            dbCacheMinSize = entity.getDbCacheMinSize().toInt()
            if (dbCacheMinSize <= 0) {//防止服务端返回负数
                dbCacheMinSize = HUBBLE_CACHE_MIN_SIZE_DEFAULT
            }
        }
        return dbCacheMinSize
    }


    /**
     * Returns the held entity when present. Otherwise, given a center, it parses the JSON string
     * saved by saveCache. A missing or empty string, a null center or a parse error, which is only
     * logged, leaves the field null.
     */
    private fun loadData(serviceCenter: HeyCenter?): HubbleConfigEntity? {
        if (serviceCenter != null && hubbleConfigEntity == null) {
            val context = serviceCenter?.context

            val config =
                SharedPreferencesUtil.getString(context, prefsName, prefsName, "")
            if (config.isNullOrEmpty()) {
                hubbleConfigEntity = null
                return hubbleConfigEntity
            }
            try {
                // The parsed entity is kept in the field, so later calls skip the preferences
                // read.
                hubbleConfigEntity = JSONObject(config).let { HubbleConfigEntity.json2Entry(it) };
                return hubbleConfigEntity
            } catch (e: Exception) {
                serviceCenter.logger.debug(
                    TAG,
                    "HubbleConfigLogic:loadData" + e.message)
            }

        }
        return hubbleConfigEntity
    }


    /**
     * A null entity clears the whole preferences file; otherwise its toString() is stored.
     * loadData parses that string with JSONObject, so reading it back depends on toString
     * producing JSON text.
     */
    private fun saveCache(context: Context?, hubbleConfigEntity: HubbleConfigEntity?) {
        // Without a context nothing is written or cleared.
        if (context == null) {
            return
        }
        hubbleConfigEntity?.let {
            SharedPreferencesUtil.putString(
                context,
                prefsName,
                prefsName,
                hubbleConfigEntity.toString()
            )
        } ?: SharedPreferencesUtil.clear(
            context,
            prefsName
        )
    }

}
