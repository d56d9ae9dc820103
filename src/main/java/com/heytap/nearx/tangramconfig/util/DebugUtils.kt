package com.heytap.nearx.tangramconfig.util

object DebugUtils {
    /** Verbose SDK logs switched on by the system property "debug.nearx.cloudconfig". */
    fun isDebugMode(): Boolean = SystemPropertyUtils.get("debug.nearx.cloudconfig") == "true"
}
