package com.heytap.httpdns.env

/** Server environment and region of the HTTP-DNS server; the region goes with every request to it. */
class HttpDnsConfig(private val env: ServerEnv, val region: String) {
    /**
     * The environment is fixed when the config is built.
     */
    fun getApiEnv() = env
}
