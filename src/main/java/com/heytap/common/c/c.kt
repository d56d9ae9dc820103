package com.heytap.common.c

/** Per-host connection info: 389 resets, custom retry limits, connect results. */
interface c {
    fun a(host: String)

    fun b(host: String): Int?

    fun a(url: String, ip: String, dnsType: Int, success: Boolean, timeout: Boolean, msg: String)
}
