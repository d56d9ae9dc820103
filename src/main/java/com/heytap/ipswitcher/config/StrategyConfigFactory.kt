/*
 * Keeps one StrategyConfig per cloud strategy key, which answers host strategies and IP weights
 * for the IP switcher. StrategyConfig fills its host-to-strategy map from the cloud subscription
 * that load starts, so getStrategy gives null until the first list arrives. Weights live only in
 * memory and start at 100 for each IP.
 */
package com.heytap.ipswitcher.config

import com.heytap.common.Logger
import com.heytap.ipswitcher.StrategyResolver
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.ConcurrentHashMap

object StrategyConfigFactory {
    /**
     * A later create with a known key returns the first config, still built with the first ctrl
     * and logger.
     */
    private val configs = ConcurrentHashMap<String, StrategyConfig>()

    /** One strategy config per cloud product ([cloudStrategyKey]). */
    @JvmStatic
    fun create(cloudStrategyKey: String, center: HeyCenter, ctrl: CloudConfigCtrl): StrategyConfig =
        configs.getOrPut(cloudStrategyKey) { StrategyConfig(ctrl, center.logger) }
}

/** Host strategies from the cloud config; IP weights that connect failures lower. */
class StrategyConfig(private val ctrl: CloudConfigCtrl, private val logger: Logger) : StrategyResolver.StrategyCallback {
    /**
     * Volatile because the subscriber writes it and any caller reads it; each emission swaps in a
     * whole new map.
     */
    @Volatile
    private var strategies: Map<String, String>? = null
    private val weights = ConcurrentHashMap<String, Int>()

    /** Subscribes to the cloud strategies. */
    fun load() {
        ctrl.create(IpSwitcherConfigUpdate::class.java).getStrategyOb().subscribe { list ->
            strategies = list.associate { it.host to it.strategy }
            logger.debug(TAG, "strategies: $strategies")
        }
    }

    override fun getStrategy(attached: String, exact: Boolean): String? = strategies?.let {
        // The exact host comes first, then "*" unless exact is set, else "": with only "*" set to
        // "ipv6", ("a.com", false) gives "ipv6" and ("a.com", true) gives "".
        it[attached] ?: (if (exact) null else it["*"]) ?: ""
    }

    override fun getWeight(ip: String) = weights[ip] ?: DEFAULT_WEIGHT

    override fun onConnectFailed(ip: String) {
        // The first failure of an IP stores 80, and each later one takes 20 more: 60, 40, 20, then
        // 0, where it stays.
        weights.merge(ip, DEFAULT_WEIGHT - FAIL_STEP) { w, _ -> (w - FAIL_STEP).coerceAtLeast(0) }
    }

    private companion object {
        const val TAG = "StrategyConfig"
        const val DEFAULT_WEIGHT = 100
        const val FAIL_STEP = 20
    }
}
