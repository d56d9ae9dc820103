/*
 * Picks a per-request timeout from cloud-delivered rules keyed by name and protocol, choosing the
 * value by retry count. setCloudConfigCtrl loads cached rules from SharedPreferences once, then
 * subscribes to the cloud proxy's stream. Each emission replaces the rule list, regroups it and
 * persists it, and a stream error clears both memory and cache. timeout reloads from cache when
 * the list is empty, looks up the "name_protocol" group and applies the first enabled entry's
 * algorithm. Writes to the shared list and map happen under the instance lock, and lookups read
 * the map without it.
 */
package com.heytap.nearx.okhttp.extension.timeouts

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import org.json.JSONArray
import org.json.JSONObject

internal class TimeoutsLogic {

    private val TAG = "TimeoutsLogic"

    /**
     * Volatile so the unlocked first check in setCloudConfigCtrl sees a write made by another
     * thread.
     */
    @Volatile
    private var hasInit = false

    /**
     * Flat list of rules; while it is empty, each loadData call tries to read the cache again.
     */
    private var timeoutEntities: MutableList<TimeoutsEntity> = mutableListOf()

    /**
     * Rules grouped by "name_protocol" and rebuilt by sort; it is null after an update error until
     * sort runs again, and lookups then return -1.
     */
    private var timeoutEntitiesMap: Map<String, List<TimeoutsEntity>>? = null

    /**
     * name_protocol = key
     * , timeout = 10000
     * , timeout1, timeout2, timeout3
     * , algorithm = 0: 始终使用一个 timeout 参数决定超时时间
     *               1: 使用 timeout1 参数的超时时间重试第1次；使用 timeout2 参数的超时时间重试第2次；使用 timeout3 参数的超时时间重试第3次
     */
    fun setCloudConfigCtrl(
        cloudConfigCtrl: CloudConfigCtrl,
        config: HeyConfig?,
        logger: Logger
    ) {
        // Double-checked: only the first caller loads the cache and subscribes, and any later
        // caller returns early.
        if (!hasInit) {
            synchronized(this) {
                if (!hasInit) {
                    loadData(config?.context,logger)
                    hasInit = true
                } else {
                    return
                }
            }
            val service = cloudConfigCtrl.createProxy(ITimeoutsUpdate::class.java)
            // Clears the map first so a lookup during the update misses rather than reading a
            // group built from the old list.
            service.timeoutObs.subscribe({ synchronized(this) {
                timeoutEntities.clear()
                timeoutEntitiesMap = null
                timeoutEntities.addAll(it)
                sort(timeoutEntities)
                config?.context?.apply {
                    saveCache(this, timeoutEntities)
                }
            } }, { synchronized(this) {
                timeoutEntities.clear()
                timeoutEntitiesMap = null
                config?.apply {
                    SharedPreferencesUtil.clear(context, "CallTimeoutsConfig")
                }
            } })

        }
    }

    /**
     * Example: name "api", protocol "http", retryCount 2 and algorithm 1 return timeout2 of the
     * first enabled entry under "api_http".
     */
    fun timeout(heyConfig: HeyConfig, protocol: String, name: String, retryCount: Int): Int {
        val logger = Logger(logLevel = heyConfig.logLevel)
        heyConfig.logHook?.apply {
            logger.setExternalLogHook(this)
        }
        loadData(heyConfig.context, logger)
        // Entries whose enable is 0 are skipped, and the first remaining one wins.
        val list = timeoutEntitiesMap?.get("${name}_${protocol}")?.filter { it.enable != 0 }
        if (!list.isNullOrEmpty()) {
            return algorithm(list[0], retryCount)
        }
        // -1 means no rule matched.
        return -1
    }

    private fun algorithm(timeoutsEntity: TimeoutsEntity?, retryCount: Int):Int {
        if (timeoutsEntity == null) return -1
        // Any algorithm value other than 0 selects the retry-based timeout.
        if (timeoutsEntity.algorithm == 0) {
            // 使用第1级超时
            return timeoutsEntity.timeout
        } else {
            // 超时时间按重试次数生效
            return timeoutByRetryCount(timeoutsEntity,retryCount)
        }
    }

    private fun timeoutByRetryCount(timeoutsEntity: TimeoutsEntity, retryCount: Int):Int {
        // Retry counts of 3 or more, and negative ones, fall to timeout3.
        return when (retryCount) {
            0 -> {
                // 使用第1级超时时间
                timeoutsEntity.timeout
            }
            1 -> {
                timeoutsEntity.timeout1
            }
            2 -> {
                timeoutsEntity.timeout2
            }
            else -> {
                timeoutsEntity.timeout3
            }
        }
    }

    // 加载数据
    @Synchronized
    private fun loadData(context: Context?, logger: Logger) {
        if (context != null) {
            if (timeoutEntities.isEmpty()) {
                val entitiesJson = SharedPreferencesUtil.getString(context, "CallTimeoutsConfig", "CallTimeoutsConfig", "")
                // Nothing cached leaves the list empty, so the next call reads again.
                if (entitiesJson.isNullOrEmpty()) return
                try {
                    val jsonArray = JSONArray(entitiesJson)
                    val length = jsonArray.length()
                    timeoutEntities.clear()
                    repeat(length) {
                        // A non-object element throws ClassCastException, which the catch below
                        // logs.
                        val obj = jsonArray.get(it) as JSONObject
                        val entity = TimeoutsEntity.json2Entry(obj)
                        timeoutEntities.add(entity)
                    }
                    sort(timeoutEntities)
                } catch (e: Exception) {
                    logger.error(TAG, "TimeoutsLogic::loadData" + e.message)
                }
            }
        }
    }

    private fun saveCache(context: Context, entities: List<TimeoutsEntity>) {
        // An empty update removes the stored key instead of writing an empty value.
        if (entities.isEmpty()) {
            SharedPreferencesUtil.clear(context, "CallTimeoutsConfig")
        } else {
            SharedPreferencesUtil.putString(
                context,
                "CallTimeoutsConfig",
                "CallTimeoutsConfig",
                entities.toString()
            )
        }
    }

    // 分组
    private fun sort(entities: List<TimeoutsEntity>) {
        // key = name_protocol, value = entities with that key
        val hashMap = hashMapOf<String, MutableList<TimeoutsEntity>>()
        // Each group keeps the input order, so list[0] in timeout is the earliest matching entry.
        entities.forEach {

            // 组装 key → "name_protocol"
            val key = "${it.name}_${it.protocol}"

            if (!hashMap.containsKey(key)) {
                hashMap[key] = mutableListOf()
            }
            hashMap[key]?.add(it)
        }
        // The map is swapped in whole, so an unlocked reader sees either the old map or the new
        // one.
        timeoutEntitiesMap = hashMap
    }

}
