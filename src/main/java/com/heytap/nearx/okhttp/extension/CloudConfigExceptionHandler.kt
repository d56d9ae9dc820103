/*
 * Passes cloud-config exceptions to the Logger component registered in the given HeyCenter.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.api.ExceptionHandler
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * DESC: 将云控的异常交给 HeyCenter 中的 Logger 组件处理
 */
internal class CloudConfigExceptionHandler(private val serviceCenter: HeyCenter) : ExceptionHandler {

    override fun onUnexpectedException(msg: String, throwable: Throwable) {
        // If no Logger component is registered, the safe call skips reporting and the exception is
        // dropped.
        serviceCenter.getComponent(Logger :: class.java)?.reportException(msg, throwable)
    }
}
