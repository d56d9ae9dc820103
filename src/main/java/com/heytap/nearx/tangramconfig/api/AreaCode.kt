/*
 * Lists the config server regions, each carrying its base URL from CloudUrls and handing it out
 * wrapped in a SimpleAreaHost.
 */
package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.impl.SimpleAreaHost
import com.heytap.nearx.tangramconfig.url.CloudUrls

enum class AreaCode(val host: String) {
    CN(CloudUrls.cloudUrl()),
    SEA(CloudUrls.cloudUrl("sea"));

    fun host(): String = host

    fun areaHost(): AreaHostSource = SimpleAreaHost(host)
}
