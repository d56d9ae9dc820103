package com.heytap.nearx.okhttp.extension

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.interfaces.IDetectListener
import com.heytap.httpdns.allnet.AllNetConfig
import com.heytap.httpdns.config.DnsTimeConfig
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.ServerEnv
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.trace.AppTraceConfig
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * The app's settings for [HeyCenterHelper.build]; a blank [cloudProductId] turns the cloud-driven parts off.
 */
data class HeyConfig(
    val context: Context? = null,
    val logLevel: LogLevel = LogLevel.LEVEL_ERROR,
    val logHook: Logger.LogHook? = null,
    val cloudProductId: String = "",
    val cloudRegion: String = "",
    val channelId: String = "",
    val builderNum: String = "",
    val apiEnv: ServerEnv = ServerEnv.RELEASE,
    val statConfig: HttpStatConfig = HttpStatConfig(),
    val iPv6Config: IPv6Config = IPv6Config(),
    val appTraceConfig: AppTraceConfig = AppTraceConfig(),
    val httpDnsConfig: DnsSettings = DnsSettings(),
    val extDnsConf: AllNetConfig = AllNetConfig(),
    val dnsTimeConfig: DnsTimeConfig? = null,
    val appId: String = "",
    val heyTapId: String? = null,
    val allUseGlsbKey: Boolean = false,
    val threadPool: ExecutorService? = null,
    val enableNetDetect: Boolean = false,
    val detectListener: IDetectListener? = null,
    val enableCollector: Boolean = false,
    val defUserAgent: String? = null,
    val unexpectedCallback: ((String, Throwable) -> Unit)? = null,
    val sslStrategy: Int = 0,
    val sslSessionCachePath: File? = null,
    val sessionTimeoutSecond: Int = 7 * 24 * 60 * 60
)
