/*
 * Callback that receives a message and a throwable for unexpected failures.
 */
package com.heytap.nearx.tangramconfig.api

interface ExceptionHandler {
    fun onUnexpectedException(msg: String, throwable: Throwable)
}
