package com.heytap.nearx.tangramconfig.convert

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.ProxyMarker

/** The built-in service handed out for ProxyMarker interfaces. */
class ProxyService(val ctrl: CloudConfigCtrl, val logger: Logger) : ProxyMarker
