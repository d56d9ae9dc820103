package com.heytap.nearx.tangramconfig.retry

import android.content.Context
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

interface RetryPolicy {
    fun init(ctrl: CloudConfigCtrl, context: Context, retryParams: Map<String, String>)
}

/** Keeps the retry parameters the client supplied and logs them. */
class DefaultRetryPolicy : RetryPolicy {
    var params: Map<String, String> = emptyMap()
        private set

    override fun init(ctrl: CloudConfigCtrl, context: Context, retryParams: Map<String, String>) {
        params = retryParams
        ctrl.logger.debug("RetryPolicy", "retry params: $retryParams")
    }
}
