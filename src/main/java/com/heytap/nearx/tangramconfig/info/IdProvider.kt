package com.heytap.nearx.tangramconfig.info

import android.os.Build
import com.heytap.nearx.tangramconfig.util.SystemPropertyUtils

/** Device/app identity used for the instance key and the client conditions; the app may override it. */
open class IdProvider {
    open fun cacheKey(productId: String) = CacheKey(productId)
    open fun channelId(): String = ""
    open fun region(): String = ""
    open fun model(): String = Build.MODEL ?: ""
    open fun brand(): String = ""
    open fun romVersion(): String =
        SystemPropertyUtils.get("ro.build.version.oplusrom") ?: SystemPropertyUtils.get("ro.build.version.opporom") ?: ""
    open fun buildNumber(): Int = 0
    open fun customParams(): Map<String, String> = emptyMap()
}
