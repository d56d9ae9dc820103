package com.heytap.nearx.okhttp.extension

import com.heytap.common.c.f
import com.heytap.nearx.okhttp3.Call

class CallEventSource internal constructor(private val call: Call) : f {
    override fun <T> tag(type: Class<out T>): T? {
        return call.request().tag(type)
    }
}
