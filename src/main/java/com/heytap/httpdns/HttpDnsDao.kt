package com.heytap.httpdns

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.util.TimeUtil
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo
import org.json.JSONArray
import org.json.JSONObject

/** HTTP-DNS state kept in the app's storage: addresses per host and carrier, the white list, the server's IPs. */
class HttpDnsDao private constructor(private val prefs: SharedPreferences, private val logger: Logger) {

    fun getIpList(host: String, carrier: String): MutableList<IpInfo> {
        val array = JSONArray(prefs.getString(ipKey(host, carrier), "[]"))
        return (0 until array.length()).mapNotNull { toIpInfo(host, carrier, array.getJSONObject(it)) }.toMutableList()
    }

    /** The address in [o] (fields as [saveIpList] writes them), null if it holds no valid one. */
    fun toIpInfo(host: String, carrier: String, o: JSONObject): IpInfo? = try {
        val ip = o.getString("ip")
        val address = InetAddress.getByName(ip)
        IpInfo(
            host, DnsType.TYPE_HTTP.value(), o.optLong("ttl"), carrier, ip, o.optInt("port"), o.optInt("weight"),
            o.optString("set"), o.optInt("failCount"), o.optLong("failTime"), o.optString("failMsg"),
            o.optLong("expire"), CopyOnWriteArrayList(listOf(address)), address
        )
    } catch (e: Exception) {
        logger.warn(TAG, "dropped an address of $host: $e")
        null
    }

    fun saveIpList(host: String, carrier: String, list: List<IpInfo>) {
        val array = JSONArray()
        list.forEach {
            array.put(
                JSONObject().put("ip", it.ip).put("ttl", it.ttl).put("port", it.port).put("weight", it.weight)
                    .put("set", it.dnUnitSet).put("failCount", it.failCount).put("failTime", it.failTime)
                    .put("failMsg", it.failMsg).put("expire", it.expire)
            )
        }
        prefs.edit().putString(ipKey(host, carrier), array.toString()).apply()
    }

    /** Stores the fail marks of [list] over the stored addresses of the same ip and port. */
    @Synchronized
    fun updateIpInfo(list: List<IpInfo>) {
        list.groupBy { it.host to it.carrier }.forEach { (key, infos) ->
            val merged = getIpList(key.first, key.second).map { old ->
                infos.firstOrNull { it.ip == old.ip && it.port == old.port } ?: old
            }
            saveIpList(key.first, key.second, merged)
        }
    }

    /** A named host list and the time it expires. */
    fun getHosts(name: String): Pair<List<String>, Long> {
        val o = JSONObject(prefs.getString(name, "{}"))
        return (o.optJSONArray("hosts") ?: JSONArray()).strings() to o.optLong("expire")
    }

    /** Stores the server's answer {"hosts": [...], "ttl": seconds} under [name]; returns the hosts. */
    fun saveHosts(name: String, answer: JSONObject): List<String> {
        val hosts = answer.optJSONArray("hosts") ?: JSONArray()
        val expire = TimeUtil.currentTime() + answer.optLong("ttl") * 1000
        prefs.edit().putString(name, JSONObject().put("hosts", hosts).put("expire", expire).toString()).apply()
        return hosts.strings()
    }

    private fun ipKey(host: String, carrier: String) = "ip#$host#$carrier"

    companion object {
        private const val TAG = "HttpDnsDao"
        const val WHITE_LIST = "white_list"
        const val SERVER_IPS = "server_ips"

        /** The store of one process ([processFlag]) and app ([appIdKey]). */
        @JvmStatic
        fun create(context: Context, logger: Logger, processFlag: String?, appIdKey: String) = HttpDnsDao(
            context.getSharedPreferences("httpdns${processFlag.orEmpty()}$appIdKey", Context.MODE_PRIVATE), logger
        )
    }
}

internal fun JSONArray.strings() = (0 until length()).map { getString(it) }
