/*
 * Reads a system property and returns def when the lookup gives null.
 */
package com.heytap.nearx.tangramconfig.env

import com.heytap.nearx.tangramconfig.util.SystemPropertyUtils

object SystemProperties {
    fun get(key: String, def: String): String = SystemPropertyUtils.get(key) ?: def
}
