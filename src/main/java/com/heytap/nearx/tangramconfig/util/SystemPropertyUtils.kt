package com.heytap.nearx.tangramconfig.util

/** Reads android.os.SystemProperties (hidden API) by reflection; null when unavailable or empty. */
object SystemPropertyUtils {
    fun get(key: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as String?
    } catch (e: Exception) {
        null
    }?.takeIf { it.isNotEmpty() }
}
