/*
 * Loads a TLS reuse entity saved as JSON in shared preferences, caches it in tlsConfigEntity, and
 * exposes its two fields as integers. Both getters return -1 when the context is null, nothing is
 * stored, parsing fails or the text is not a number.
 */
package com.heytap.nearx.okhttp.extension.tlsreuse

import android.content.Context
import com.heytap.common.util.SharedPreferencesUtil
import org.json.JSONObject

object TlsReuseConfig {
    const val DEFAULT_TLS_REUSE_SWITCH = -1
    const val DEFAULT_SESSION_TIMEOUT = -1
    var tlsConfigEntity: TlsConfigEntity? = null
    var  fileNameTlsReuseConfig = "TLSCloudConfig"
    var keyTlsReuseConfig = "TlsReuseConfig"

    private fun loadTlsReuseData(context: Context?): TlsConfigEntity? {
        context?:return tlsConfigEntity
        // Preferences are read only while nothing is cached; after a successful parse, later calls
        // reuse the cached entity.
        if (tlsConfigEntity == null){
            val json = SharedPreferencesUtil.getString(context, fileNameTlsReuseConfig, keyTlsReuseConfig, "")
            if (json.isNullOrEmpty()){
                return null.apply { tlsConfigEntity = null }
            }
            // A parse failure leaves the cache null, so the next call reads preferences again.
            try {
                val jsonObject = JSONObject(json)
                tlsConfigEntity = TlsConfigEntity.json2Entry(jsonObject)
            }catch (e:Exception){}
        }
        return tlsConfigEntity
    }

    fun getSessionTimeout(context: Context?): Int {
        context?:return DEFAULT_SESSION_TIMEOUT
        val entity = loadTlsReuseData(context)
        entity ?: return DEFAULT_SESSION_TIMEOUT
        try {
            // For example "3600" gives 3600, while "abc" throws and yields -1.
            return entity.sessionTimeout.toInt()
        }catch (e:Exception){
           return DEFAULT_SESSION_TIMEOUT
        }
    }

    fun getTlsReuseSwitch(context: Context?): Int {
        context?:return DEFAULT_TLS_REUSE_SWITCH
        val entity = loadTlsReuseData(context)
        entity ?: return DEFAULT_TLS_REUSE_SWITCH
        try {
            return entity.tlsReuseSwitch.toInt()
        }catch (e:Exception){
            return DEFAULT_TLS_REUSE_SWITCH
        }
    }
}
