package com.heytap.nearx.tangramconfig.api

import android.content.Context
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.impl.EntityDataProvider
import com.heytap.nearx.tangramconfig.impl.FileDataProvider
import com.heytap.nearx.tangramconfig.impl.PluginDataProvider

/**
 * Listener for one config: receives change notices and the log output produced for that config.
 */
interface ConfigChangeListener<T : Any> {

    companion object {
        /**
         * Picks the listener implementation by the config type; unknown types fall back to the local one.
         */
        val factory: ConfigFactory<Any> = object : ConfigFactory<Any> {
            // Builds a new provider on every call, so two calls for the same config never share an
            // instance.
            override fun create(context: Context, configInfo: ConfigTrace): ConfigChangeListener<Any> {
                return when (configInfo.type) {
                    2 -> FileDataProvider(configInfo)
                    3 -> PluginDataProvider(configInfo)
                    else -> EntityDataProvider(context, configInfo)
                }
            }
        }
    }

    interface ConfigFactory<T : Any> {

        /**
         * Returns a new listener for the given config.
         */
        fun create(context: Context, configInfo: ConfigTrace): ConfigChangeListener<T>
    }

    fun log(tag: String, level: Int, message: String)

    fun onChanged(configId: String, version: Int, extra: String?)
}
