package com.heytap.httpdns.resolve

import com.heytap.common.bean.DnsType
import com.heytap.common.util.StringUtil
import com.heytap.common.util.TimeUtil
import com.heytap.httpdns.DnsChangeDispatcher
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.Environment
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.util.concurrent.ConcurrentHashMap
import okhttp3.httpdns.IpInfo
import org.json.JSONObject

/**
 * HTTP-DNS addresses per host and carrier: memory over the dao, asked from the server (GET /dns?host=,
 * {"set": dn-unit set, "ips": [{"ip", "ttl" seconds, "carrier" ("" = any), "port", "weight"}]}) when none is usable.
 */
class DnSetCache(
    config: HttpDnsConfig,
    settings: DnsSettings,
    private val env: Environment,
    private val dao: HttpDnsDao,
    private val serverHost: ServerHost,
    statHelper: HttpStatHelper?
) {
    private val cache = ConcurrentHashMap<String, AddressInfo>()

    private fun carrier() = StringUtil.nonNull(env.getDeviceResource().getCarrierName())

    fun getAddressInfo(host: String): AddressInfo? {
        val carrier = carrier()
        cache["$host#$carrier"]?.let { return it }
        val stored = dao.getIpList(host, carrier).ifEmpty { return null }
        return cache.getOrPut("$host#$carrier") { addressInfo(host, carrier, stored) }
    }

    fun getDnUnitSet(host: String): String? = getAddressInfo(host)?.ipList?.firstOrNull()?.dnUnitSet

    /** The usable addresses of [host]; the server is asked when none is left. */
    fun lookup(host: String): List<IpInfo> =
        getAddressInfo(host)?.takeIf { it.isAddressAvailable }?.usableIps() ?: fetch(host)?.usableIps().orEmpty()

    /** Stores [ip] for [host] next to the addresses it has. */
    fun updateDnsInfo(host: String, ip: String, ttl: Long, carrier: String, secret: Boolean): Boolean {
        val entry = JSONObject().put("ip", ip).put("ttl", ttl).put("expire", TimeUtil.currentTime() + ttl * 1000)
        val info = dao.toIpInfo(host, carrier, entry) ?: return false
        store(host, carrier, dao.getIpList(host, carrier).filter { it.ip != ip } + info)
        return true
    }

    /**
     * Reloads [host] from the dao (for every carrier when [unify]) and asks the server when [force]d or when no
     * address is usable. True when the host has usable addresses then.
     */
    fun refreshHost(host: String, async: Boolean, unify: Boolean, force: Boolean): Boolean {
        if (async) {
            env.getIoExecutor().execute { refreshHost(host, false, unify, force) }
            return false
        }
        if (unify) cache.keys.removeAll { it.startsWith("$host#") } else cache.remove("$host#${carrier()}")
        val info = getAddressInfo(host)
        if (!force && info?.isAddressAvailable == true) return true
        return fetch(host)?.isAddressAvailable == true
    }

    fun refreshAddress(address: AddressInfo, async: Boolean, unify: Boolean, force: Boolean) =
        refreshHost(address.host, async, unify, force)

    private fun fetch(host: String): AddressInfo? {
        val answer = serverHost.get("/dns", mapOf("host" to host)) ?: return null
        val carrier = carrier()
        val ips = answer.optJSONArray("ips") ?: return null
        val now = TimeUtil.currentTime()
        val list = (0 until ips.length()).map { ips.getJSONObject(it) }
            .filter { it.optString("carrier").let { c -> c.isEmpty() || c.equals(carrier, true) } }
            .mapNotNull {
                it.put("set", answer.optString("set")).put("expire", now + it.optLong("ttl") * 1000)
                dao.toIpInfo(host, carrier, it)
            }
        store(host, carrier, list)
        return addressInfo(host, carrier, list).also { cache["$host#$carrier"] = it }
    }

    private fun addressInfo(host: String, carrier: String, list: List<IpInfo>) =
        AddressInfo(host, DnsType.TYPE_HTTP.value(), carrier).apply { ipList.addAll(list) }

    private fun store(host: String, carrier: String, list: List<IpInfo>) {
        dao.saveIpList(host, carrier, list)
        DnsChangeDispatcher.notifyIPListChange(host, list.map { it.ip })
    }
}
