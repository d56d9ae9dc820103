package com.heytap.common.bean

/** What the DNS lookup chain resolves: a host and port, for a request to [url]. */
class DnsRequest(private val address: Address, private val url: String, private val retry: Boolean) {
    class Address(private val host: String, private val port: Int) {
        fun host() = host

        fun port() = port
    }

    @Volatile
    var inWhiteList = false

    fun address() = address

    fun url() = url

    fun retry() = retry
}
