/*
 * Formats a template with String.format, using the default locale.
 */
package com.heytap.nearx.tangramconfig.util

object StringUtil {
    fun format(template: String, vararg args: Any?): String = String.format(template, *args)
}
