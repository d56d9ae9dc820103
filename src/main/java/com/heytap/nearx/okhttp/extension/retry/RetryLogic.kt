/*
 * Gives per-host retry limits taken from cloud config. The first setCloudConfigCtrl call
 * subscribes to updates, and each update replaces the whole list. Until an update arrives,
 * retryLimit returns 0.
 */
package com.heytap.nearx.okhttp.extension.retry

import com.heytap.nearx.tangramconfig.CloudConfigCtrl

class RetryLogic {

    private var list: List<RetryEntity>? = null
    @Volatile
    private var hasInit = false

    /**
     * Later calls return without subscribing, even if they pass a different ctrl.
     */
    fun setCloudConfigCtrl(cloudConfigCtrl: CloudConfigCtrl) {
        if (!hasInit) {
            synchronized(this) {
                if (hasInit) return
                hasInit = true
            }
            cloudConfigCtrl.createProxy(RetryUpdate::class.java)
                .getUrlOb()
                .subscribe {
                    list = it
                }
        }
    }

    /**
     * The first entry whose retryUrl equals host wins, and its count is clamped to 0..2. For
     * example, "5" gives 2, "-1" gives 0, and text that doesn't parse gives 1.
     */
    fun retryLimit(host: String): Int {
        list?.forEach {
            if (it.retryUrl == host) {
                return try {
                    val parseInt = it.retryCount.toInt()
                    when {
                        parseInt < 0 -> 0
                        parseInt > 2 -> 2
                        else -> parseInt
                    }
                } catch (e: Exception) {
                    1
                }
            }
        }
        return 0
    }
}
