package com.heytap.httpdns.config

/** Timeouts in ms of the SDK's own request client (HTTP-DNS and cloud-config requests). */
class DnsTimeConfig(private val connect: Long = 3000, private val read: Long = 3000, private val write: Long = 3000) {
    fun connectTimeout() = connect

    fun readTimeout() = read

    fun writeTimeout() = write
}
