package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/** Base URL of the config server. */
interface AreaHostSource {
    fun getHost(): String?

    fun init(config: CloudConfigCtrl)

    fun attach(ctrl: CloudConfigCtrl) = init(ctrl)

    fun getUrl(): String = getHost() ?: ""

    fun configUrl(): String = getUrl()
}

typealias AreaHost = AreaHostSource
