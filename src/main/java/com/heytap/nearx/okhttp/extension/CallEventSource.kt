/*
 * Exposes a call's request tags as an EventSource, reading call.request() afresh on each query.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.event.EventSource
import com.heytap.nearx.okhttp3.Call

class CallEventSource internal constructor(private val call: Call) : EventSource {
    override fun <T> tag(type: Class<out T>): T? {
        return call.request().tag(type)
    }
}
