/*
 * Answers the cloud-config layer's lookup of which config code belongs to each consumer class,
 * pairing that code with a constant -1. The IPv6 and trace codes are read from the injected
 * IPv6Config and AppTraceConfig on every call, while the other codes are fixed strings.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.ipswitcher.config.IpSwitcherConfigUpdate
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.extension.connection.IConnectionUpdate
import com.heytap.nearx.okhttp.extension.gslbconfig.GslbUpdate
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigService
import com.heytap.nearx.okhttp.extension.quicconfig.IQuicConfigUpdate
import com.heytap.nearx.okhttp.extension.retry.RetryUpdate
import com.heytap.nearx.okhttp.extension.timeouts.ITimeoutsUpdate
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigService
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetConfigAppBackRunningService
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetConfigAppRunningService
import com.heytap.nearx.okhttp.trace.SettingUpdate
import com.heytap.nearx.tangramconfig.api.ConfigInfoProvider
import com.heytap.trace.AppTraceConfig

/**
 * DESC: 所有使用到 CloudConfig 功能的配置信息提供者
 */
internal class CloudConfigControlConfigProvider(
    private val iPv6Config: IPv6Config,
    private val appTraceConfig: AppTraceConfig):ConfigInfoProvider {

    override fun configInfo(config: Class<*>): Pair<String?, Int> {

        // The when compares Class objects by equality, so only the exact listed class matches; a
        // subclass or implementing class falls through to the else branch.
        return when(config) {

            // These two codes are fetched from the injected objects each time, so a change in what
            // those objects return is picked up on the next lookup.
            IpSwitcherConfigUpdate::class.java -> Pair(iPv6Config.getIpv6ConfigCode(), -1)
            SettingUpdate::class.java -> Pair(appTraceConfig.getConfigCode(), -1)
            RetryUpdate::class.java -> Pair("RetryUrl", -1)
            GslbUpdate::class.java -> Pair("GSLB", -1)
            ITimeoutsUpdate :: class.java -> Pair("CallTimeoutsConfig", -1)
            IConnectionUpdate :: class.java -> Pair("ConnectionsConfig", -1)
            IQuicConfigUpdate :: class.java -> Pair("QuicConfig",-1)
            HubbleConfigService :: class.java -> Pair("HubbleConfig", -1)
            WeakNetConfigAppRunningService :: class.java -> Pair("WeakNetDetect_AppRunningDetect", -1)
            WeakNetConfigAppBackRunningService :: class.java -> Pair("WeakNetDetect_AppBackRunningDetect", -1)
            TlsConfigService :: class.java -> Pair("TlsReuseConfig", -1)
            else -> Pair("", -1)
        }

    }

}
