/*
 * Gives each DNS source a fixed int code, and fromValue turns an unknown code into TYPE_LOCAL,
 * e.g. 7 gives TYPE_LOCAL.
 */
package com.heytap.common.bean

enum class DnsType(private val v: Int) {
    TYPE_LOCAL(0), TYPE_HTTP(1), TYPE_HTTP_ALLNET(2);

    fun value(): Int = v

    companion object {
        @JvmStatic
        fun fromValue(v: Int): DnsType = values().firstOrNull { it.v == v } ?: TYPE_LOCAL
    }
}
