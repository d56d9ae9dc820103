package com.heytap.httpdns.serverHost

import com.heytap.common.util.TimeUtil
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.Environment
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * The HTTP-DNS server's own IPs, asked from the configured server when the stored ones are past their ttl;
 * they serve from the next start on.
 */
class ServerHostManager(
    private val config: HttpDnsConfig,
    settings: DnsSettings,
    private val env: Environment,
    private val dao: HttpDnsDao,
    statHelper: HttpStatHelper?
) {
    val serverUrl = settings.getServerUrl()

    init {
        if (serverUrl.isNotEmpty() && dao.getHosts(HttpDnsDao.SERVER_IPS).second <= TimeUtil.currentTime()) {
            env.getIoExecutor().execute {
                ServerHost(config, env.getLogger(), null, listOf(serverUrl), env).get("/servers")
                    ?.let { dao.saveHosts(HttpDnsDao.SERVER_IPS, it) }
            }
        }
    }

    fun getServerIps(): List<String> = dao.getHosts(HttpDnsDao.SERVER_IPS).let { (ips, expire) ->
        if (expire > TimeUtil.currentTime()) ips else emptyList()
    }
}
