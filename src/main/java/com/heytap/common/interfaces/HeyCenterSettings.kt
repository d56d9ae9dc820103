package com.heytap.common.interfaces

import com.heytap.nearx.taphttp.core.HeyCenter

/** User-Agent for requests of [center] that carry none. */
fun setDefaultUserAgent(center: HeyCenter, ua: String?) {
    center.defaultUserAgent = ua
}

/** Unexpected internal exceptions reported to [center]'s logger go to [callback]. */
fun setUnexpectedCallback(center: HeyCenter, callback: (String, Throwable) -> Unit) {
    center.logger.unexpectedCallback = callback
}
