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

    fun onConfigChecking(code: String) = onConfigVersionChecking(code)
    fun onConfigDownloading(type: Int, code: String, version: Int) = onConfigLoading(type, code, version)
    fun onConfigError(type: Int, code: String, errorCode: Int, e: Throwable) = onConfigLoadFailed(type, code, errorCode, e)
    fun onConfigRemoved(info: ConfigInfo, path: String) = onConfigDeleted(info.type, info.name, -1, path)
    fun onConfigDeleted(type: Int, code: String, version: Int, path: String) = onConfigUpdated(type, code, version, path)
    fun onUrlUnavailable(networkType: String) {}

    companion object {
        private val DEFAULT = object : ConfigStateListener {}

        @JvmStatic
        fun getDefault(): ConfigStateListener = DEFAULT
    }
}
