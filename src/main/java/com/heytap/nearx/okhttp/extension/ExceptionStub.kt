/*
 * On an HTTP stream failure, appends "ExceptionClass:message" to the call's statistics error
 * message; nothing is recorded when the call has no stat.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.nearx.okhttp.extension.util.CallExtFunc
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.OkHttpClient

object ExceptionStub {

    @JvmStatic
    fun httpStreamFailed(client: OkHttpClient, call: Call, e: Exception) {
        val callStat = CallExtFunc.getCallStat(call)
        callStat?.httpStat?.errorMessage?.append(e::class.java.name)
                ?.append(":")?.append(e.message)
    }
}
