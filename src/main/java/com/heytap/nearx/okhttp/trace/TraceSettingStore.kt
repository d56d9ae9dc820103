/*
 * Holds the latest trace setting. Until the subscription made in setCloudControl delivers a value,
 * readers get the entity defaults: 100 percent sampling and upload on.
 */
package com.heytap.nearx.okhttp.trace

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * One product's trace setting; defaults until the cloud setting arrives.
 */
class TraceSettingStore(private val logger: Logger?) {
    @Volatile
    private var setting = TraceSettingEntity()
    @Volatile
    private var subscribed = false

    fun setCloudControl(ctrl: CloudConfigCtrl) {
        synchronized(this) {
            // Only the first call subscribes, and later calls are ignored even if they pass
            // another ctrl. The subscription itself is made outside the lock.
            if (subscribed) return
            subscribed = true
        }
        ctrl.create(SettingUpdate::class.java).getSettingOb().subscribe {
            logger?.debug(TAG, "trace setting $it")
            setting = it
        }
    }

    fun samplingRate(): Int = setting.sampleRatio

    /**
     * Any nonzero uploadSwitch counts as enabled.
     */
    fun isUploadEnabled(): Boolean = setting.uploadSwitch != 0

    companion object {
        private const val TAG = "TraceSetting"
    }
}
