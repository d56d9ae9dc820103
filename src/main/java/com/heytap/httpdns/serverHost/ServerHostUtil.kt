package com.heytap.httpdns.serverHost

import com.heytap.httpdns.env.HttpDnsConfig

object ServerHostUtil {
    /** The server's own IPs first, the configured server URL last; none when no server is configured. */
    @JvmStatic
    fun getServerHosts(config: HttpDnsConfig, manager: ServerHostManager): List<String> =
        if (manager.serverUrl.isEmpty()) emptyList() else manager.getServerIps() + manager.serverUrl
}
