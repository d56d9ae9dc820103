package com.heytap.nearx.tangramconfig.api

/** Local file path of a config; a non-empty suffix names a temporary file. */
interface ConfigPathResolver {
    fun configFilePath(configCode: String, version: Int, configType: Int = 0, suffix: String = ""): String
}

interface ConfigFormat : ConfigPathResolver {
    fun create(name: String, version: Int, type: Int): ConfigFormat
}
