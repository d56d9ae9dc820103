/*
 * Builds the headers added to outgoing requests: the current cloud-config product and version
 * joined by a colon, plus the client user agent.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.interfaces.RequestHeaderHandler
import com.heytap.common.util.Numbers
import com.heytap.nearx.okhttp3.internal.Version
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * DESC:
 * 在请求头中带上当前云控配置信息（"productId:version"）以及 GSLB-OKHTTP 版本
 */
internal class CloudConfigRequestHeaderProvider(
    private val cloud: CloudConfigCtrl
) : RequestHeaderHandler {

    override fun addRequestHeader(url: String): Map<String, String> {
        val currentInfo = cloud.getCurrentConfigInfo()
        // For a current pair of product "p" and version 5, the version header is built from "p:5"
        // before passing through Numbers.orEmpty.
        return mapOf(
            "TAP-APP-CONF-VER" to Numbers.orEmpty("${currentInfo.first}:${currentInfo.second}"),
            "GSLB-OKHTTP" to Version.userAgent()
        )
    }

}
