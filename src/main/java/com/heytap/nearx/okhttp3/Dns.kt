/*
 * Host resolver the client plugs in. SYSTEM uses InetAddress.getAllByName, which throws
 * UnknownHostException for a host it cannot resolve.
 */
package com.heytap.nearx.okhttp3

import java.net.InetAddress
import java.net.UnknownHostException

fun interface Dns {
    @Throws(UnknownHostException::class)
    fun lookup(hostname: String): MutableList<InetAddress>

    companion object {
        @JvmField
        val SYSTEM = Dns { InetAddress.getAllByName(it).toMutableList() }
    }
}
