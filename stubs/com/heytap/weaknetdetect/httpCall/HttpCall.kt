// Stand-in for the weak-network diagnosis SDK's call feed (com.heytap.weaknetdetect.httpCall): keeps the latest call.
package com.heytap.weaknetdetect.httpCall

object HttpCall {
    @Volatile
    var lastCall: HttpCallData? = null
        private set

    fun setHttpCallScore(data: HttpCallData) {
        lastCall = data
    }
}
