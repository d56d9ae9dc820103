/*
 * Holds one address result whose failure fields are updated through the mark methods: markFailed
 * adds to the count and overwrites time and message, and markSuccess zeroes all three.
 */
package okhttp3.httpdns

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** One resolved address of a host, with its DNS source and failure record. */
class IpInfo(
    var host: String,
    var dnsType: Int,
    var ttl: Long = 0,
    var carrier: String = "",
    var ip: String = "",
    var port: Int = 0,
    var weight: Int = 0,
    var dnUnitSet: String = "",
    var failCount: Int = 0,
    var failTime: Long = 0,
    var failMsg: String = "",
    var expire: Long = 0,
    var inetAddressList: CopyOnWriteArrayList<InetAddress>? = null,
    currentInetAddress: InetAddress? = null
) {
    var inetAddress: InetAddress? = currentInetAddress

    /** Clears the failure record; true if there was one. */
    fun markSuccess(): Boolean {
        // Returns false only when all three are already clear; count 0 with failTime 5 still
        // resets and returns true.
        if (failCount == 0 && failTime == 0L && failMsg.isEmpty()) return false
        failCount = 0
        failTime = 0
        failMsg = ""
        return true
    }

    fun markFailed(count: Int, time: Long, msg: String) {
        // Two calls with count 1 leave failCount 2, with the second call's time and message.
        failCount += count
        failTime = time
        failMsg = msg
    }

    override fun toString() =
        "IpInfo(host=$host, dnsType=$dnsType, ip=$ip, port=$port, carrier=$carrier, weight=$weight, " +
            "ttl=$ttl, expire=$expire, failCount=$failCount, failMsg=$failMsg, inetAddress=$inetAddress)"
}
