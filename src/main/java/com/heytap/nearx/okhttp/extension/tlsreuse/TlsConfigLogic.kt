/*
 * Subscribes once to a cloud-config TLS reuse entity, and on each pushed value stores its string
 * form in shared preferences before publishing it on TlsReuseConfig. setCloudConfigCtrl guards the
 * subscription with a double-checked volatile flag, and saveTlsReuseCache writes or clears the
 * stored value.
 */
package com.heytap.nearx.okhttp.extension.tlsreuse

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * @Description: Tls云控配置逻辑处理类
 */

class TlsConfigLogic() {

    val TAG = "TlsConfigLogic"

    /**
     * Volatile so the unlocked first check sees a flag set by another thread; once true, later
     * calls never subscribe again, even with a different CloudConfigCtrl or context.
     */
    @Volatile
    private var hasInit = false


    fun saveTlsReuseCache(context: Context?, entity: TlsConfigEntity?){
        context?:return
        // A null context does nothing at all, while a null entity removes the stored key.
        entity?.run {
            SharedPreferencesUtil.putString(
                context,
                TlsReuseConfig.fileNameTlsReuseConfig,
                TlsReuseConfig.keyTlsReuseConfig,
                this.toString()
            )
        }?: SharedPreferencesUtil.remove(
            context,
            TlsReuseConfig.fileNameTlsReuseConfig,
            TlsReuseConfig.keyTlsReuseConfig
        )
    }

    fun setCloudConfigCtrl(cloudConfigCtrl: CloudConfigCtrl, context: Context?, logger: Logger) {
        if (!hasInit) {
            // only the first call subscribes to the cloud config
            synchronized(this) {
                if (hasInit) return

                hasInit = true
            }

            cloudConfigCtrl.createProxy(TlsConfigService::class.java)
                .tlsReuseConfig
                .subscribe { tlsConfigEntity: TlsConfigEntity ->
                        try {
                            // kept first, so that a reader that finds nothing kept and clears the entity cannot lose it
                            saveTlsReuseCache(context, tlsConfigEntity)
                            TlsReuseConfig.tlsConfigEntity = tlsConfigEntity
                            logger.debug(TAG, "TlsReuseConfigEntity: $tlsConfigEntity")
                        } catch (e: Exception) {
                            logger.debug(TAG, "TlsConfigLogic:setCloudConfigCtrl" + e.message)
                        }
                    }

        }
    }
}
