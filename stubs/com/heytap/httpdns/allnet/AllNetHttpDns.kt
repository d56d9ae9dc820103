// Stand-in for the all-network HTTP-DNS vendor SDK (outside code, not available): it resolves through the
// system resolver and logs the reported connect results.
package com.heytap.httpdns.allnet

import android.content.Context
import com.heytap.common.bean.DnsType
import com.heytap.httpdns.AllNetStat
import com.heytap.httpdns.env.Environment
import com.heytap.httpdns.env.ServerEnv
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import okhttp3.httpdns.IpInfo

object AllNetHttpDns {
    @Volatile
    private var env: Environment? = null

    @Volatile
    private var apiEnv = ServerEnv.RELEASE

    @JvmStatic
    fun getDnsType() = DnsType.TYPE_HTTP_ALLNET.value()

    @JvmStatic
    fun setApiEnv(env: ServerEnv) {
        apiEnv = env
    }

    @JvmStatic
    fun init(context: Context, appId: String, appKey: String, appSecret: String, executor: ExecutorService, env: Environment) {
        this.env = env
    }

    @JvmStatic
    fun lookup(channelId: String, host: String): List<IpInfo> = try {
        InetAddress.getAllByName(host).map {
            IpInfo(host, getDnsType(), ip = it.hostAddress.orEmpty(), inetAddressList = CopyOnWriteArrayList(listOf(it)), currentInetAddress = it)
        }
    } catch (e: UnknownHostException) {
        emptyList()
    }

    @JvmStatic
    fun reportResult(channelId: String, url: String, protocol: String, stat: AllNetStat) {
        env?.getLogger()?.info("AllNetHttpDns", "$apiEnv/$channelId $url $protocol ok=${stat.isSuccess()} timeout=${stat.isTimeout()} ${stat.getMsg()}")
    }
}
