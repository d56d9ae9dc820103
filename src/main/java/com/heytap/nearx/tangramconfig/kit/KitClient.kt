/*
 * Forwards requests to the on-device kit as named MspKit calls with one string argument each. The
 * reply reaches the callback synchronously, on the calling thread, before the method returns.
 */
package com.heytap.nearx.tangramconfig.kit

import android.content.Context
import com.heytap.mspsdk.core.MspKit
import com.heytap.nearx.tangramconfig.kit.bean.GatewayInfo
import com.heytap.nearx.tangramconfig.kit.bean.KitProductConfig
import org.json.JSONObject

/** 设备上配置 kit 的调用入口 */
object KitClient {

    fun isAvailable(context: Context) = MspKit.get(context).isAvailable()

    fun notifyGateway(context: Context, info: GatewayInfo, callback: KitCallback<String>) {
        callback.onResult(MspKit.get(context).call("notifyGateway", info.toJson()))
    }

    fun checkUpdate(context: Context, json: String, callback: KitCallback<Boolean>) {
        // Only the reply text "true", in any case, becomes true. A null reply stays null rather
        // than becoming false.
        callback.onResult(MspKit.get(context).call("checkUpdate", json)?.toBoolean())
    }
}

object KitSyncClient {

    fun sync(context: Context, request: String, callback: KitCallback<KitProductConfig>) {
        // A null reply is passed on as null. A reply that is not a JSON object makes JSONObject
        // throw, and then the callback never runs.
        callback.onResult(MspKit.get(context).call("sync", request)?.let { KitProductConfig(JSONObject(it)) })
    }
}
