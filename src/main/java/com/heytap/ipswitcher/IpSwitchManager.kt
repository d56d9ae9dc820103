/*
 * Links connection-failure events from HeyCenter to an IP strategy built from cloud config, and
 * answers strategy and weight queries from that strategy. initialize must run first: it registers
 * this object for events, builds and loads the strategy, and creates the stat reporter. Until then
 * resolveStrategy returns "default" and getHostWeight returns 0. registerInterceptor adds a lookup
 * interceptor that is given this manager.
 */
package com.heytap.ipswitcher

import com.heytap.common.EventType
import com.heytap.common.event.EventListener
import com.heytap.common.event.EventSource
import com.heytap.ipswitcher.config.StrategyConfigFactory
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback

import java.net.InetSocketAddress

class IpSwitchManager : EventListener, StrategyResolver {
    /**
     * Null until initialize assigns it, so every query and failure event before that is ignored or
     * falls back to a default.
     */
    @Volatile
    private var strategyResolver: StrategyResolver.StrategyCallback? = null
    //用于上报策略相关事件
    @Volatile
    override var statReporter: IpStatReporter? = null
        private set


    override fun onEvent(type: EventType, source: EventSource, vararg args: Any) {
        when (type) {
            EventType.CONNECTION_FAILED -> {
                if (args.isNotEmpty()) {
                    val obj = args[0]
                    if (obj is InetSocketAddress) {
                        // An unresolved address has no InetAddress, so the strategy and the report
                        // both receive an empty IP string.
                        val ip = obj.address?.hostAddress ?: ""
                        strategyResolver?.onConnectFailed(ip)
                        statReporter?.reportEvent(
                            "10002",
                            "host" to (obj.address?.hostName ?: ""), "address" to ip
                        )

                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * @param tangramConfigCtrl 配置管理中心
     * @param center 注册到HeyCenter中
     * @param cloudStrategyKey 动态配置key
     */
    override fun initialize(tangramConfigCtrl: CloudConfigCtrl, center: HeyCenter, cloudStrategyKey: String) {
        //注册到事件监听器中，失败需要此组件的事件回调
        center.registerEvent(this)
        val strategyImpl =
            StrategyConfigFactory.create(cloudStrategyKey, center, tangramConfigCtrl)
        // The strategy is loaded before it is published to the field, so no caller reaches it
        // before load has run.
        strategyImpl.load()
        strategyResolver = strategyImpl
        statReporter = IpStatReporter(
            center.context,
            HttpStatHelper.APP_CODE,
            center.getComponent(StatisticCallback::class.java),
            center.logger
        )
    }


    /**
     * 注册策略拦截器到HeyCenter的查询拦截器中
     * @param center center
     */
    override fun registerInterceptor(center: HeyCenter) {
        center.addLookupInterceptors(StrategyInterceptor(this, center.logger))
    }



    override fun resolveStrategy(attached: String): String {
        return strategyResolver?.getStrategy(attached, false) ?: "default"
    }

    fun getHostWeight(ip: String): Int {
        // An empty IP returns weight 0 without asking the strategy.
        return if (ip.isEmpty()) {
            0
        } else {
            strategyResolver?.getWeight(ip) ?: 0
        }
    }
}
