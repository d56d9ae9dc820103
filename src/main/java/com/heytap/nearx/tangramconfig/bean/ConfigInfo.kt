package com.heytap.nearx.tangramconfig.bean

/** One config: code, type (1 database, 2 file, 3 zip), version, flag and the path of a kit-provided file. */
data class ConfigInfo(
    val name: String,
    val type: Int,
    val version: Int,
    val flag: Int = 0,
    private val kitPath: String? = null
) {
    fun configCode() = name
    fun configType() = type
    fun version() = version
    fun kitPath() = kitPath
}
