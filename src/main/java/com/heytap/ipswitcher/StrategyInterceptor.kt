/*
 * Post-processes a host lookup: once the rest of the chain has resolved the host, it asks
 * IpSwitchManager for that host's strategy. It passes the returned IP list through
 * WeightUtils.randomWeight with per-host weights, then keeps only the addresses the strategy's
 * AddressSelector accepts. The rebuilt result carries code 100, or 120 when the strategy is empty
 * or no address survives, plus the selector and the filtered list. Misses are reported as events.
 */
package com.heytap.ipswitcher

import com.heytap.common.Logger
import com.heytap.common.bean.LookupResult
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.common.util.WeightUtils
import com.heytap.ipswitcher.strategy.AddressSelector

import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.httpdns.IpInfo

/**
 * @Description : 进行多IP的轮询、Ip列表的过滤等工作
 */
class StrategyInterceptor(
    val manager: IpSwitchManager,
    private val logger: Logger?
) : LookupInterceptor {
    private val tag = "StrategyInterceptor"
    /**
     * Code used when the strategy is empty, the lookup gave no IPs, or filtering removed every
     * entry; otherwise the code is 100.
     */
    private val defaultWeight = 120

    @Throws(UnknownHostException::class)
    override fun intercept(chain: LookupInterceptor.Chain): LookupResult {
        val orginRequest = chain.request()
        // The downstream lookup runs first, so the strategy applies to whatever IPs it returned.
        val lookup = chain.proceed(orginRequest)
        val strategy = manager.resolveStrategy(orginRequest.address().host())
        val strategyMiss = strategy.isEmpty()
        var weight = if (strategyMiss) defaultWeight else 100
        if (strategyMiss) {
            manager.statReporter?.reportEvent(
                "strategy_unknown", "host" to
                        orginRequest.address().host(), "strategy" to strategy
            )
        }
        // The selector is built even for an empty strategy and is attached to the result either
        // way.
        val selector = AddressSelector.Factory.create(strategy)
        logger?.debug(
            tag,
            "the strategy of host ${orginRequest.address().host()} is $strategy ${if (weight == defaultWeight) ",strategy miss match" else " "}"
        )
        val list = lookup.ipList()
        if (list.isNullOrEmpty()) {
            weight = defaultWeight
            logger?.debug(tag, "unavailable host:${orginRequest.address().host()}, cannot get any ip address")
        } else {
            logger?.debug(tag, "before random weight: $list")
            // Weights per host come from the manager; this same list object is what gets filtered
            // below.
            list?.let {
                WeightUtils.randomWeight(it) { manager.getHostWeight(it) }
            }
            logger?.debug(tag, "after random weight: $list")
        }
        val validAddress = filterAddresses(list, selector).toMutableList()
        // Example: two IPs whose address lists the selector rejects give an empty list here, so
        // the code becomes 120 and strategy_missed is reported even with a non-empty strategy.
        if (validAddress.isNullOrEmpty()) {
            weight = defaultWeight
            logger?.debug(tag, "unavailable host:${orginRequest.address().host()}, cannot get any ip address")
            manager.statReporter?.reportEvent(
                "strategy_missed",
                "host" to orginRequest.address().host(),
                "strategy" to strategy
            )
        }
        return lookup
            .newBuilder()
            .code(weight)
            .selector(selector)
            .ipList(validAddress)
            .build()
    }

    /**
     * Entries with a null address list or an empty selection are dropped. Survivors are copies, so
     * the lookup's own IpInfo objects are not modified here. Each copy's inetAddress is the first
     * selected address.
     */
    private fun filterAddresses(list: List<IpInfo>?, selector: AddressSelector): MutableList<IpInfo> {
        val validIps = mutableListOf<IpInfo>()
        list?.forEach {
            it.inetAddressList?.let { list ->
                val filterList = selector.select(list)
                if (!filterList.isNullOrEmpty()) {
                    val filterIpInfo = copyIpInfo(it)
                    filterIpInfo.inetAddressList = CopyOnWriteArrayList(filterList)
                    filterIpInfo.inetAddress = filterList.first()
                    validIps.add(filterIpInfo)
                }
            }
        }
        return validIps
    }


    private fun copyIpInfo(ipInfo: IpInfo): IpInfo {
        return IpInfo(
            ipInfo.host,
            ipInfo.dnsType,
            ipInfo.ttl,
            ipInfo.carrier,
            ipInfo.ip,
            ipInfo.port,
            ipInfo.weight,
            ipInfo.dnUnitSet,
            ipInfo.failCount,
            ipInfo.failTime,
            ipInfo.failMsg,
            ipInfo.expire
        )
    }
}
