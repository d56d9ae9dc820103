package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/** Base URL of the config server. */
interface AreaHostSource {
    fun getHost(): String?

    fun init(config: CloudConfigCtrl)

    /**
     * An unset host gives an empty URL rather than null.
     */
    fun getUrl(): String = getHost() ?: ""
}
