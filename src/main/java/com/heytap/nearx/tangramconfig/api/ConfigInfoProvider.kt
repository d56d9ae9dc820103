package com.heytap.nearx.tangramconfig.api

/** Maps a service interface to its (config code, config type). */
interface ConfigInfoProvider {
    fun configInfo(config: Class<*>): Pair<String?, Int>

    companion object {
        val NO_OP: ConfigInfoProvider = object : ConfigInfoProvider {
            // Every interface maps to an empty code and type -1.
            override fun configInfo(config: Class<*>): Pair<String?, Int> = Pair("", -1)
        }
    }
}
