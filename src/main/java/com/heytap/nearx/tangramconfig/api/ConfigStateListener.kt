/*
 * Callbacks a config loader reports through as each config is checked, loaded from cache or
 * hard-coded data, updated, reset or fails. Every method has an empty default body, so an
 * implementer overrides only the events it needs.
 */
package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.bean.ConfigInfo

/** Per-config lifecycle callbacks. */
interface ConfigStateListener {
    fun onConfigVersionChecking(configName: String) {}
    fun onConfigNewVersion(configType: Int, configName: String, version: Int) {}
    fun onConfigLoading(configType: Int, configName: String, version: Int) {}
    fun onCacheConfigLoaded(cached: List<ConfigInfo>) {}
    fun onHardCodedConfigLoaded(loaded: List<ConfigInfo>) {}
    fun onConfigUpdated(configType: Int, configName: String, version: Int, content: String) {}
    fun onConfigInfoUpdated(info: ConfigInfo, content: String) {}
    fun onConfigLoadFailed(configType: Int, configName: String, step: Int, message: Throwable?) {}
    fun onConfigBuildAndPreload(configs: List<String>) {}
    fun onConfigReset(configName: String) {}
    fun onUrlUnavailable(networkType: String) {}

    companion object {
        /**
         * One shared instance that ignores every event, returned by getDefault for callers that
         * registered no listener.
         */
        private val DEFAULT = object : ConfigStateListener {}

        @JvmStatic
        fun getDefault(): ConfigStateListener = DEFAULT
    }
}
