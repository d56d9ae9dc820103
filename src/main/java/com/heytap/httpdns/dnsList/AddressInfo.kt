package com.heytap.httpdns.dnsList

import com.heytap.common.util.TimeUtil
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo

/** The HTTP-DNS addresses of [host] for one carrier. */
class AddressInfo(val host: String, dnsType: Int, carrier: String) {
    val ipList: MutableList<IpInfo> = CopyOnWriteArrayList()

    /** The address that connected last. */
    @Volatile
    var latelyIp: IpInfo? = null

    /** Addresses neither failed nor past their ttl. */
    fun usableIps(): List<IpInfo> = TimeUtil.currentTime().let { now ->
        ipList.filter { it.failCount == 0 && it.expire > now }
    }

    val isAddressAvailable: Boolean
        get() = usableIps().isNotEmpty()
}
