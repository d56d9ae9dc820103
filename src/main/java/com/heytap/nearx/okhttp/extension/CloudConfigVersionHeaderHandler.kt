/*
 * Reads the TAP-APP-CONF-VER response header and, when its product id equals the configured one,
 * tells CloudConfigCtrl about the version it carries.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.interfaces.ResponseHeaderHandler
import com.heytap.common.util.Numbers
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * DESC:
 * 解析响应头 TAP-APP-CONF-VER（格式为 "productId:version"），
 * 产品 id 与当前云控一致时通知云控配置版本更新
 */
internal class CloudConfigVersionHeaderHandler(
    private val cloudProductId: String,
    private val cloud: CloudConfigCtrl

) : ResponseHeaderHandler {

    override fun handleRspHeader(url: String, getHeader: (name: String) -> String?) {
        getHeader("TAP-APP-CONF-VER")?.apply {
            val versionStr = split(":")
            // For "abc:12" the split gives ["abc", "12"]; a header with no colon is skipped, and
            // parts after the second are ignored.
            if(versionStr.size >= 2) {
                val productId = versionStr.first().toString()
                val version = Numbers.toSafeInt(versionStr[1].trim())
                // The product id is compared untrimmed and case-sensitively, while the version
                // part is trimmed before conversion.
                if (productId == cloudProductId) {
                    cloud.notifyUpdate(version)
                }
            }

        }
    }

}
