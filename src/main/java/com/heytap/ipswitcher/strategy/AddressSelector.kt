package com.heytap.ipswitcher.strategy

import java.net.Inet6Address
import java.net.InetAddress

/** Filters and orders the addresses of a host by its strategy. */
fun interface AddressSelector {
    fun select(list: List<InetAddress>): List<InetAddress>?

    object Factory {
        const val IPV4_ONLY = "ipv4"
        const val IPV6_ONLY = "ipv6"
        const val IPV4_FIRST = "ipv4_first"
        const val IPV6_FIRST = "ipv6_first"

        /** Unknown strategies ("default" among them) keep the list as it is. */
        @JvmStatic
        fun create(strategy: String) = AddressSelector { list ->
            val (v6, v4) = list.partition { it is Inet6Address }
            when (strategy) {
                IPV4_ONLY -> v4
                IPV6_ONLY -> v6
                IPV4_FIRST -> v4 + v6
                IPV6_FIRST -> v6 + v4
                else -> list
            }
        }
    }
}
