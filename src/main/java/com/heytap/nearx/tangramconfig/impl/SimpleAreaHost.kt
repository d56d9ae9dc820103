/*
 * Supplies one host string fixed at construction; init ignores the ctrl it is given.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHostSource

/** A fixed config host. */
class SimpleAreaHost(private val host: String) : AreaHostSource {
    override fun getHost(): String = host

    /**
     * There is nothing to set up, since the host never changes.
     */
    override fun init(config: CloudConfigCtrl) {}
}
