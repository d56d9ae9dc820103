package com.heytap.common.c

/** Per-host connection info: 389 resets, custom retry limits, connect results. */
interface ConnectionInfoStore {
    fun evictHost(host: String)

    /**
     * A null result means the host has no custom limit.
     */
    fun retryLimit(host: String): Int?

    fun reportRouteResult(url: String, ip: String, dnsType: Int, success: Boolean, timeout: Boolean, msg: String)
}
