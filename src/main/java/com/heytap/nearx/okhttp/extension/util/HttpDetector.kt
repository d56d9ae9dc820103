/*
 * Builds a detector manager for one product, using the application context and falling back to the
 * given context when it is null.
 */
package com.heytap.nearx.okhttp.extension.util

import android.content.Context
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * 为产品创建网络诊断管理器, 诊断策略由该产品的云控实例下发
 */
object HttpDetector {
    fun create(context: Context, productId: String, ctrl: CloudConfigCtrl) =
        NetworkDetectorManager(context.applicationContext ?: context, productId, ctrl)
}
