package com.heytap.httpdns.gslb

import android.net.Uri
import com.heytap.httpdns.HttpDnsCore

/** GSLB values per host (from the TAP-GSLB response header and the cloud "GSLB" config), sent back as TAP-GSLB. */
class CacheClient(private val core: HttpDnsCore) {
    private fun key(host: String) = "gslb_value_$host"

    fun saveGslbResult(url: String, value: String) {
        val host = Uri.parse(url).host ?: url
        core.getEnvironment().getSharedPreferences().edit().putString(key(host), value).apply()
    }

    fun getHeaders(host: String): Map<String, String> =
        core.getEnvironment().getSharedPreferences().getString(key(host), null)?.let { mapOf("TAP-GSLB" to it) }
            ?: emptyMap()
}
