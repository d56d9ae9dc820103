/*
 * Fans config events out to the registered ConfigListener objects. onProgress and onConfigChanged
 * post to the main thread through MainThreadDispatcher and wrap each listener call in runCatching.
 * onConfigFailed runs on ExecutorHolder instead. Listeners sit in a copy-on-write list, so each
 * loop walks a snapshot while other threads add listeners.
 */
package com.heytap.nearx.tangramconfig.convert

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.ConfigListener
import com.heytap.nearx.tangramconfig.bean.ConfigResult
import com.heytap.nearx.tangramconfig.bean.ConfigState
import com.heytap.nearx.tangramconfig.reactive.ExecutorHolder
import com.heytap.nearx.tangramconfig.util.MainThreadDispatcher
import java.util.concurrent.CopyOnWriteArrayList

class ConfigNotifier(private val config: CloudConfigCtrl) {

    private val listeners = CopyOnWriteArrayList<ConfigListener>()

    fun addListener(listener: ConfigListener) {
        // A listener already present by equals is not added again, so it gets each event once.
        if (listeners.contains(listener).not()) {
            listeners.add(listener)
        }
    }

    fun onProgress(result: ConfigResult, state: ConfigState) {
        MainThreadDispatcher.post { listeners.forEach { runCatching { it.onSuccess(result, state) } } }
    }

    fun onConfigChanged(state: ConfigState) {
        MainThreadDispatcher.post { listeners.forEach { runCatching { it.onStart(state) } } }
    }

    /**
     * This runs on ExecutorHolder, not the main thread, and the listener calls have no runCatching
     * around them.
     */
    fun onConfigFailed(state: ConfigState) =
        ExecutorHolder.execute { listeners.forEach { it.onFailure(state) } }

}
