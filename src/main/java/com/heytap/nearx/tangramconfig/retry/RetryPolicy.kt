/*
 * Defines the hook that receives the controller, the context and the client's retry parameters.
 * The default implementation only writes those parameters to the controller's debug log.
 */
package com.heytap.nearx.tangramconfig.retry

import android.content.Context
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

interface RetryPolicy {
    fun init(ctrl: CloudConfigCtrl, context: Context, retryParams: Map<String, String>)
}

/** Logs the retry parameters the client supplied. */
class DefaultRetryPolicy : RetryPolicy {
    override fun init(ctrl: CloudConfigCtrl, context: Context, retryParams: Map<String, String>) {
        ctrl.logger.debug("RetryPolicy", "retry params: $retryParams")
    }
}
