/*
 * A single process-wide bridge asks MspKit to run its "bind" call with the product id wrapped in a
 * JSON object.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import com.heytap.mspsdk.core.MspKit
import org.json.JSONObject

/** 把本进程的云控实例登记到设备上的配置 kit，kit 据此为其同步配置 */
class CloudKitBridge private constructor() {

    fun init(context: Context, productId: String, ctrl: CloudConfigCtrl) {
        MspKit.get(context).call("bind", JSONObject().put("productId", productId).toString())
    }

    companion object {
        /**
         * Created eagerly when the companion loads, so getInstance always returns this one object.
         */
        private val instance = CloudKitBridge()

        @JvmStatic
        fun getInstance() = instance
    }
}
