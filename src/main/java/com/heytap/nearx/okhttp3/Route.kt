package com.heytap.nearx.okhttp3

import com.heytap.common.bean.DnsType
import java.net.InetSocketAddress
import java.net.Proxy

/** One concrete way to reach an [Address]: a proxy and an IP with port. */
class Route(val address: Address, val proxy: Proxy, val socketAddress: InetSocketAddress) {
    /** How the IP was resolved (DnsType value). */
    @Volatile
    var dnsType: Int = DnsType.TYPE_LOCAL.value()
    /** How often this route was tried in a call; not part of equality. */
    @Volatile
    var retryCount: Int = 0

    fun address(): Address = address
    fun proxy(): Proxy = proxy
    fun socketAddress(): InetSocketAddress = socketAddress

    /**
     * dnsType and retryCount are left out, so two routes to the same proxy and IP match in sets
     * and maps however they were resolved.
     */
    override fun equals(other: Any?) = other is Route && other.address == address &&
        other.proxy == proxy && other.socketAddress == socketAddress

    override fun hashCode() = (address.hashCode() * 31 + proxy.hashCode()) * 31 + socketAddress.hashCode()

    override fun toString() = "Route{$socketAddress}"
}
