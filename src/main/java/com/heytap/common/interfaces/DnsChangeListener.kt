/*
 * Told when a domain's resolved IP list or the white list of hosts changes.
 */
package com.heytap.common.interfaces

interface DnsChangeListener {
    fun notifyIPListChange(domain: String, iStatArray: List<String>)

    fun notifyWhiteListChange(whiteListChangeArray: List<String>)
}
