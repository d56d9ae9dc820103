package com.heytap.nearx.taphttp.statitics.bean

/**
 * Times spent again on a redirect or on a reused HTTP/2 connection, ms.
 */
class ExtraTime {
    var dns: Long = 0
    var connect: Long = 0
    var tls: Long = 0

    fun reset() {
        dns = 0
        connect = 0
        tls = 0
    }

    override fun toString() = "$dns,$connect,$tls"
}
