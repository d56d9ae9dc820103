package com.heytap.ipswitcher.config

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.reactive.Observable

/** Cloud-config service of the IPv4/IPv6 strategies (config code: IPv6Config.getIpv6ConfigCode()). */
interface IpSwitcherConfigUpdate {
    /**
     * Each emission carries the whole list. StrategyConfig replaces its map with it.
     */
    fun getStrategyOb(): Observable<List<IpStrategyEntity>>
}

/** The strategy ([com.heytap.ipswitcher.strategy.AddressSelector.Factory]) of a host, "*" for every host. */
data class IpStrategyEntity(
    @FieldIndex(index = 1)
    val host: String = "",

    @FieldIndex(index = 2)
    val strategy: String = ""
)
