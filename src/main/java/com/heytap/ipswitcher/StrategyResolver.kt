package com.heytap.ipswitcher

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

/** IPv4/IPv6 address strategy of hosts, from the cloud config. */
interface StrategyResolver {
    val statReporter: IpStatReporter?

    fun initialize(tangramConfigCtrl: CloudConfigCtrl, center: HeyCenter, cloudStrategyKey: String)

    fun registerInterceptor(center: HeyCenter)

    fun resolveStrategy(attached: String): String

    interface StrategyCallback {
        fun onConnectFailed(ip: String)

        /** The strategy of host [attached], "" if the config names none; [exact] leaves out the "*" entry. */
        fun getStrategy(attached: String, exact: Boolean): String?

        fun getWeight(ip: String): Int
    }

    companion object {
        private val manager: StrategyResolver by lazy { IpSwitchManager() }

        @JvmStatic
        fun getInstance() = manager
    }
}
