/*
 * Keeps the connection config entity in memory, backed by a SharedPreferences copy and refreshed
 * from cloud config. loadData parses the stored string on first use, then keeps returning the
 * in-memory entity. setCloudConfigCtrl runs that load once under a lock and subscribes to updates,
 * which replace the entity and rewrite or clear the stored copy. connectionEntity and
 * ipConnectTimes only read through loadData.
 */
package com.heytap.nearx.okhttp.extension.connection

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import org.json.JSONObject

class ConnectionConfigLogic {

    @Volatile
    private var hasInit : Boolean = false

    private val TAG : String =  "ConnectionConfigLogic"
    private val prefsName : String =  "connectionConfig"

    private var connectionEntity : ConnectionEntity? = null;


    private fun loadData(heyConfig: HeyConfig ?) : ConnectionEntity?  {
        // An entity already in memory is returned without touching storage; a null context also
        // returns whatever is in memory, possibly null.
        if (heyConfig?.context == null || connectionEntity != null) {
            return connectionEntity
        }
        val connection = SharedPreferencesUtil.getString(heyConfig.context!!, prefsName, prefsName, "")
        if (connection.isNullOrEmpty()) {
            connectionEntity = null
            return null
        } else {
            try {
                val connectionJson = JSONObject(connection)
                // If parsing throws, the error is logged and connectionEntity stays null, so the
                // next call tries the parse again.
                connectionEntity = ConnectionEntity.Companion.json2Entry(connectionJson)
            } catch (e : Exception) {
                Logger(heyConfig.logLevel).apply {
                    heyConfig.logHook?.let {
                        setLogHook(it)
                    }
                    this.error(TAG, "ConnectionConfigLogic:loadData" + e.message)
                 }
            }
        }
        return connectionEntity
    }


    // save disk cache
    private fun saveCache(context : Context? , connectionEntity : ConnectionEntity?) {
        if (context == null) {
            return
        }
        if (connectionEntity != null) {
            // The entity's toString output is stored as the text that loadData later parses as
            // JSON.
            SharedPreferencesUtil.putString(context!!, prefsName, prefsName, connectionEntity.toString())
        } else {
            SharedPreferencesUtil.clear(context!!, prefsName);
        }
    }


    fun connectionEntity(heyConfig: HeyConfig): ConnectionEntity? {
        return loadData(heyConfig);
    }

    /*
    * get ip connect times
    */
    fun ipConnectTimes(connectMode: String?, heyConfig: HeyConfig?): Int {
        val entity: ConnectionEntity? = loadData(heyConfig)
        // With no entity the count is 0.
        return entity?.ipConnectTimes(connectMode) ?: 0
    }

    /**
     * Subscribes to connection config updates
     *
     * @param cloudConfigCtrl Tangram instance
     */
    fun setCloudConfigCtrl(cloudConfigCtrl: CloudConfigCtrl, config: HeyConfig?, logger : Logger) {
        // The volatile flag plus the inner check under the lock means only the first caller loads
        // storage and reaches the subscription; concurrent callers return inside the lock.
        if (!hasInit) {
            synchronized(this) {
                if (hasInit) {
                    return
                }
                loadData(config)
                hasInit = true
            }
            cloudConfigCtrl.createProxy(IConnectionUpdate::class.java).getConnectionOb().subscribe({
                try {
                    // These calls run before the assignment, so if either throws, the previous
                    // entity and the stored copy stay as they were and the error is only logged.
                    it.ipConnectTimes()
                    it.specifyHosts()
                    connectionEntity = it
                    config?.apply {
                        saveCache(config.context, connectionEntity)
                    }
                } catch (e : Exception) {
                    logger.error(TAG, "ConnectionConfigLogic:setCloudConfigCtrl" + e.message)
                }

            }, {
                // On a stream error both the memory entity and the stored copy are dropped, so
                // later loads find no entity until a new update arrives.
                connectionEntity = null
                config?.apply {
                    SharedPreferencesUtil.clear(config.context!!, prefsName)
                }
                // Preflight:Configuration file Callback has an exception
            })
        }
    }
}
