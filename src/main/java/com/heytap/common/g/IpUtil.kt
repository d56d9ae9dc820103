/*
 * Checks whether a string is an IPv4 or IPv6 literal by parsing its text, and splits dotted IPv4
 * into bytes. verifyAsIpAddress delegates to isIp.
 */
package com.heytap.common.g

import com.heytap.common.interfaces.IpVerifyService

/** IP literal checks; pure string work, never a DNS lookup. HeyCenterHelper registers it as the [IpVerifyService]. */
object IpUtil : IpVerifyService {
    /** Valid IPv4 or IPv6 literal. */
    @JvmStatic
    fun isIp(ip: String): Boolean = isIpv4(ip) || isIpv6(ip)

    override fun verifyAsIpAddress(host: String): Boolean = isIp(host)

    @JvmStatic
    fun isIpv4(ip: String): Boolean {
        val parts = ip.trim().split('.')
        return parts.size == 4 && parts.all { p ->
            p.length in 1..3 && p.all { it in '0'..'9' } && p.toInt() <= 255
        }
    }

    @JvmStatic
    fun isIpv6(ip: String): Boolean {
        // Brackets and a "%zone" suffix are removed first, so "[fe80::1%wlan0]" is checked as
        // "fe80::1".
        val s = ip.trim().removePrefix("[").removeSuffix("]").substringBefore('%')
        val halves = s.split("::")
        if (halves.size > 2) return false
        val groups = halves.flatMap { h -> if (h.isEmpty()) emptyList() else h.split(':') }
        val v4Tail = !s.endsWith(':') && groups.isNotEmpty() && isIpv4(groups.last())
        val hex = if (v4Tail) groups.dropLast(1) else groups
        if (!hex.all { g -> g.length in 1..4 && g.all { Character.digit(it, 16) >= 0 } }) return false
        val count = hex.size + if (v4Tail) 2 else 0
        return if (halves.size == 2) count < 8 else count == 8
    }

    /** Dotted IPv4 to its 4 bytes. */
    @JvmStatic
    fun ipv4ToBytes(ip: String): ByteArray = ip.trim().split('.').map { it.toInt().toByte() }.toByteArray()
}
