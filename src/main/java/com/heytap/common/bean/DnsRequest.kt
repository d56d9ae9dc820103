package com.heytap.common.bean

/** What the DNS lookup chain resolves: a host. */
class DnsRequest(private val address: Address) {
    class Address(private val host: String) {
        fun host() = host
    }

    @Volatile
    var inWhiteList = false

    fun address() = address
}
