/*
 * Keeps one QuicConfigEntity in memory and fills it from SharedPreferences the first time it is
 * read. A cloud-config subscription then keeps it current and writes each update back to storage.
 * setCloudConfigCtrl primes the cache and subscribes once per instance. quicConfigEntity reads
 * everything through loadData. Preference reads and writes lock on the class object, so they are
 * serialized across all instances.
 */
package com.heytap.nearx.okhttp.extension.quicconfig

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import org.json.JSONObject

class QuicConfigLogic {

    @Volatile
    private var hasInit = false

    private var quicConfigEntity: QuicConfigEntity? = null

    private val prefsName = "quicConfig"

    private val TAG = "QuicConfigLogic"


    /**
     * Goes to storage only while the in-memory entity is null; once it is set, it is returned
     * without reading preferences. An empty or absent string leaves it null, so the next call
     * reads storage again. A parse error is logged and returns the current field, normally null.
     */
    private fun loadData(context: Context?, logger: Logger): QuicConfigEntity? {
        return if (null != context && quicConfigEntity == null) {
            val entityJson = synchronized(QuicConfigLogic::class.java) {
                SharedPreferencesUtil.getString(context, prefsName, prefsName, "")
            }
            if (entityJson == null || entityJson.isEmpty()) {
                quicConfigEntity = null
                null
            } else {
                try {
                    val json = JSONObject(entityJson)
                    quicConfigEntity = QuicConfigEntity.json2Entry(json)
                } catch (error: Exception) {
                    logger.debug(
                        TAG,
                        "QuicConfigLogic:loadData${error.message}"
                    )
                }
                quicConfigEntity
            }
        } else {
            quicConfigEntity
        }
    }

    /**
     * Stores the entity's toString() under the key prefsName, which loadData later parses with
     * JSONObject; a null entity clears the whole preference file instead.
     */
    private fun saveCache(context: Context?, quicConfigEntity: QuicConfigEntity?) {
        context ?: return;
        synchronized(QuicConfigLogic::class.java) {
            if (null != quicConfigEntity) {
                SharedPreferencesUtil.putString(
                    context,
                    prefsName,
                    prefsName,
                    quicConfigEntity.toString()
                )
            } else {
                SharedPreferencesUtil.clear(
                    context,
                    prefsName
                )
            }
        }
    }

    fun quicConfigEntity(context: Context?, logger: Logger): QuicConfigEntity? {

        return loadData(context, logger)
    }

    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl, context: Context?, logger: Logger) {
        // Double-checked on the volatile flag: a second caller that waited on the lock returns at
        // the inner check, so only one thread subscribes.
        if (!hasInit) {
            synchronized(QuicConfigLogic::class.java) {
                if (hasInit) {
                    return
                }
                //初始化本地缓存
                loadData(context, logger)
                hasInit = true
            }
            ctrl.createProxy(IQuicConfigUpdate::class.java)
                .quicConfigOb.subscribe {
                    try {
                        // The in-memory entity is replaced first, so readers see updates even when
                        // context is null and nothing is persisted.
                        quicConfigEntity = it
                        context?.let { saveCache(it, quicConfigEntity) }
                    } catch (error: Exception) {
                        logger.debug(
                            TAG,
                            "QuicConfigLogic:setCloudConfigCtrl${error.message}"
                        )
                    }
                }
        }
    }
}
