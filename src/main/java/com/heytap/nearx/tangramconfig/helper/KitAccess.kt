/*
 * Thin wrappers over MspKit string calls. register and report both send productId and hostUrl as
 * one JSON string. The two query calls return true only when the kit answers exactly "true".
 */
package com.heytap.nearx.tangramconfig.helper

import android.content.Context
import com.heytap.mspsdk.core.MspKit
import org.json.JSONObject

/** 与设备上配置 kit 的注册、开关与上报 */
object KitAccess {

    private fun hostJson(productId: String, hostUrl: String) =
        JSONObject().put("productId", productId).put("hostUrl", hostUrl).toString()

    /**
     * Only asks MspKit whether the kit is available and makes no call to it.
     */
    fun isSupported(context: Context) = MspKit.get(context).isAvailable()

    fun register(context: Context, productId: String, hostUrl: String) {
        MspKit.get(context).call("register", hostJson(productId, hostUrl))
    }

    /**
     * Any other answer, including null, gives false.
     */
    fun isConfigEnabled(context: Context) = MspKit.get(context).call("isConfigEnabled", "") == "true"

    fun isSwitchOn(context: Context) = MspKit.get(context).call("isSwitchOn", "") == "true"

    fun report(context: Context, productId: String, hostUrl: String) {
        MspKit.get(context).call("report", hostJson(productId, hostUrl))
    }
}
