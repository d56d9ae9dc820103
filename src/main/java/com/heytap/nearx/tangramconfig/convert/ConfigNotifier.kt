package com.heytap.nearx.tangramconfig.convert

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.ConfigListener
import com.heytap.nearx.tangramconfig.bean.ConfigResult
import com.heytap.nearx.tangramconfig.bean.ConfigState
import com.heytap.nearx.tangramconfig.reactive.ExecutorHolder
import com.heytap.nearx.tangramconfig.util.MainThreadDispatcher
import java.util.concurrent.CopyOnWriteArrayList

internal class ConfigNotifier(private val config: CloudConfigCtrl) : ConfigListener {

    private val listeners = CopyOnWriteArrayList<ConfigListener>()

    fun addListener(listener: ConfigListener) {
        if (listeners.contains(listener).not()) {
            listeners.add(listener)
        }
    }

    override fun onConfigChanged(result: ConfigResult, config: ConfigState) {
        MainThreadDispatcher.post { listeners.forEach { runCatching { it.onConfigChanged(result, config) } } }
    }

    override fun onStateChanged(state: ConfigState) {
        MainThreadDispatcher.post { listeners.forEach { runCatching { it.onStateChanged(state) } } }
    }

    override fun onConfigDisposed(state: ConfigState) =
        ExecutorHolder.execute { listeners.forEach { it.onConfigDisposed(state) } }

}
