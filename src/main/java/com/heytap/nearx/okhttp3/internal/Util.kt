/*
 * Gives Java callers one static check for a null or empty string.
 */
package com.heytap.nearx.okhttp3.internal

object Util {
    @JvmStatic
    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
}
