/*
 * Runs blocks later on the main thread through a single Handler on the main looper, created on
 * first use.
 */
package com.heytap.nearx.tangramconfig.util

import android.os.Handler
import android.os.Looper

object MainThreadDispatcher {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun post(block: () -> Unit) {
        handler.post(block)
    }
}
