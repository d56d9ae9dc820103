package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHost

/** A fixed config host. */
class SimpleAreaHost(private val host: String) : AreaHost {
    override fun getHost(): String = host

    override fun init(config: CloudConfigCtrl) {}
}
