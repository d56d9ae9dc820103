package com.heytap.httpdns.whilteList

import com.heytap.common.util.TimeUtil
import com.heytap.httpdns.DnsChangeDispatcher
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.Environment
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/**
 * Hosts that resolve through HTTP DNS: the app's inner list plus the server's list (GET /whitelist,
 * {"hosts": [...], "ttl": seconds}), stored in the dao and asked again when its ttl has passed.
 */
class WhiteListManager(
    config: HttpDnsConfig,
    settings: DnsSettings,
    private val env: Environment,
    private val dao: HttpDnsDao,
    private val serverHost: ServerHost,
    statHelper: HttpStatHelper?
) {
    private val inner = CopyOnWriteArraySet<String>()

    @Volatile
    private var hosts: Set<String>

    @Volatile
    private var nextRefresh: Long

    init {
        val (stored, expire) = dao.getHosts(HttpDnsDao.WHITE_LIST)
        hosts = stored.toSet()
        nextRefresh = expire
    }

    fun loadWhiteList(list: List<String>) {
        inner.addAll(list)
    }

    fun isInWhiteList(host: String) = host in hosts || host in inner

    fun needRefresh() = TimeUtil.currentTime() >= nextRefresh

    /** A host off the list makes a due refresh start in the background. */
    fun checkHost(host: String) {
        if (!isInWhiteList(host) && needRefresh()) env.getIoExecutor().execute { refresh() }
    }

    @Synchronized
    fun refresh(): Boolean {
        val answer = serverHost.get("/whitelist")
        if (answer == null) {
            nextRefresh = TimeUtil.currentTime() + RETRY_INTERVAL
            return false
        }
        update(dao.saveHosts(HttpDnsDao.WHITE_LIST, answer))
        nextRefresh = dao.getHosts(HttpDnsDao.WHITE_LIST).second
        return true
    }

    @Synchronized
    fun clear() {
        dao.saveHosts(HttpDnsDao.WHITE_LIST, JSONObject())
        nextRefresh = 0
        update(emptyList())
    }

    private fun update(list: List<String>) {
        if (list.toSet() == hosts) return
        hosts = list.toSet()
        DnsChangeDispatcher.notifyWhiteListChange(list)
    }

    private companion object {
        const val RETRY_INTERVAL = 60_000L
    }
}
