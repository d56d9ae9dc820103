package com.heytap.nearx.okhttp.extension.api

/**
 * Switch of the IPv4/IPv6 IP switcher and the cloud config code of its strategy.
 */
class IPv6Config(
    val useIpv6Switcher: Boolean = false,
    private val ipv6ConfigCode: String = "IpSwitcherConfig"
) {
    fun getIpv6ConfigCode(): String? = ipv6ConfigCode

    override fun toString() = "IPv6Config(useIpv6Switcher=$useIpv6Switcher, code=$ipv6ConfigCode)"
}
