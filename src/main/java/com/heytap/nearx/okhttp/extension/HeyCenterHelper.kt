/*
 * Builds a HeyCenter for an OkHttp client builder from a HeyConfig. On the calling thread it
 * registers shared services and this center's components, and can add an app trace interceptor and
 * an HTTP DNS core. The cloud-config setup is handed to an IO thread pool: it builds a
 * CloudConfigCtrl only when a cloud product id is set, then binds each per-product logic object to
 * that controller. The calling thread then sets the user agent and attaches the center to the
 * builder, so build may return before the background components are registered.
 */
package com.heytap.nearx.okhttp.extension

import android.content.SharedPreferences

import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.c.ConnectionInfoStore
import com.heytap.common.g.IpUtil
import com.heytap.common.interfaces.IAppInfo
import com.heytap.common.interfaces.IDetectListener
import com.heytap.common.interfaces.IDeviceInfo
import com.heytap.common.interfaces.HttpDnsApi
import com.heytap.common.request.IRequestHandler
import com.heytap.common.interfaces.IUrlParse
import com.heytap.common.interfaces.IpVerifyService
import com.heytap.common.interfaces.setDefaultUserAgent
import com.heytap.common.interfaces.setUnexpectedCallback
import com.heytap.common.manager.AppInfo
import com.heytap.common.manager.DeviceInfo
import com.heytap.common.util.ProcessProperties
import com.heytap.common.preload.PreloadManager
import com.heytap.common.util.PrefetchSwitch
import com.heytap.common.util.safe
import com.heytap.httpdns.HttpDnsCore
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.env.ServerEnv
import com.heytap.httpdns.env.isTestEnv
import com.heytap.ipswitcher.StrategyResolver
import com.heytap.ipswitcher.config.IpSwitcherConfigUpdate
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.TraceSettingCache
import com.heytap.nearx.okhttp.extension.connection.ConnectionConfigLogic
import com.heytap.nearx.okhttp.extension.connection.ConnectionLogicCache
import com.heytap.nearx.okhttp.extension.connection.IConnectionUpdate
import com.heytap.nearx.okhttp.extension.gslbconfig.GslbLogicCache
import com.heytap.nearx.okhttp.extension.gslbconfig.GslbUpdate
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigLogic
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigService
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleLogicCache
import com.heytap.nearx.okhttp.extension.quicconfig.IQuicConfigUpdate
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfigLogic
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfigLogicCache
import com.heytap.nearx.okhttp.extension.request.OKHttpRequestHandler
import com.heytap.nearx.okhttp.extension.retry.RetryLogic
import com.heytap.nearx.okhttp.extension.retry.RetryLogicCache
import com.heytap.nearx.okhttp.extension.retry.RetryUpdate
import com.heytap.nearx.okhttp.extension.timeouts.ITimeoutsUpdate
import com.heytap.nearx.okhttp.extension.timeouts.TimeoutsLogic
import com.heytap.nearx.okhttp.extension.timeouts.TimeoutsLogicCache
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigCache
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigLogic
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigService
import com.heytap.nearx.okhttp.extension.util.HttpDetector
import com.heytap.nearx.okhttp.extension.util.HttpUrlParse
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetConfigAppBackRunningService
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetConfigAppRunningService
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetLogic
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetLogicCache
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp.trace.SettingUpdate
import com.heytap.nearx.okhttp.trace.TraceSettingStore
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.internal.Version
import com.heytap.nearx.tangramconfig.ApiEnv
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.SystemRegionHost
import com.heytap.nearx.tangramconfig.params.BuildInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.nearx.taphttp.statitics.TrackException
import com.heytap.trace.AppTraceImpl

object HeyCenterHelper {
    private const val GSLB = "GSLB"
    private const val HUBBLE_CONFIG = "HubbleConfig"
    private const val RETRY_URL = "RetryUrl"
    private const val TLS_REUSE_CONFIG = "TlsReuseConfig"
    private const val WEAK_NET_DETECT_APP_BACK_RUNNING = "WeakNetDetect_AppBackRunningDetect"
    private const val WEAK_NET_DETECT_APP_RUNNING = "WeakNetDetect_AppRunningDetect"

    /**
     * Returns null, and adds no header hooks, when the product id is blank. Otherwise it builds
     * the controller and adds two hooks to this center: a response-header interceptor that holds
     * the product id and the controller, and a request-header provider that holds the controller.
     */
    private fun getCloudConfig(center: HeyCenter, config: HeyConfig): CloudConfigCtrl? {
        val ipv6Config = config.iPv6Config
        val appTraceConfig = config.appTraceConfig
        val statConfig = config.statConfig
        val apiEnv = config.apiEnv
        val productId = config.cloudProductId
        val region = config.cloudRegion
        val loglevel = config.logLevel
        val channelId = config.channelId
        val buildNum = config.builderNum
        val context = center.context
        var cloudConfig: CloudConfigCtrl? = null

        // A product id made only of whitespace counts as missing, so for example " " skips the
        // builder and makes the method return null.
        if (productId.isNotBlank()) {
            val cloudConfigBuilder = getCloudConfigBuilder(
                productId,
                region,
                apiEnv,
                channelId,
                buildNum,
                loglevel,
                center,
                statConfig
            )

            // The provider built from the IPv6 and trace settings is passed together with eleven
            // service classes as varargs, before build is called on the builder.
            cloudConfigBuilder.setServiceEnv(
                CloudConfigControlConfigProvider(ipv6Config, appTraceConfig),
                IpSwitcherConfigUpdate::class.java,
                SettingUpdate::class.java,
                RetryUpdate::class.java,
                GslbUpdate::class.java,
                ITimeoutsUpdate::class.java,
                IConnectionUpdate::class.java,
                IQuicConfigUpdate::class.java,
                HubbleConfigService::class.java,
                WeakNetConfigAppRunningService::class.java,
                WeakNetConfigAppBackRunningService::class.java,
                TlsConfigService::class.java
            )

            cloudConfig = cloudConfigBuilder.build(context)
        }

        // Hooks are added only when a controller exists; here that requires a non-blank product
        // id.
        if (cloudConfig != null) {
            center.addResponseHeaderInterceptors(
                CloudConfigVersionHeaderHandler(
                    productId,
                    cloudConfig
                )
            )
            center.addRequestHeaderHandle(CloudConfigRequestHeaderProvider(cloudConfig))
        }
        return cloudConfig
    }

    private fun getCloudConfigBuilder(
        productId: String,
        region: String,
        apiEnv: ServerEnv,
        channelId: String,
        buildNum: String,
        logLevel: LogLevel,
        center: HeyCenter,
        config: HttpStatConfig
    ): CloudConfigCtrl.Builder {
        // The non-null assertion depends on build having registered OKHttpRequestHandler as
        // IRequestHandler before it schedules the runnable that reaches this call. If that
        // registration moves after the runnable is scheduled, this line throws
        // NullPointerException.
        val networkService: IRequestHandler = HeyCenter.getService(IRequestHandler::class.java)!!
        val client = CloudConfigHttpClient(networkService)

        // Only a server env for which isTestEnv holds maps to ApiEnv.TEST; every other env becomes
        // RELEASE. Statistics go through a handler built from the stat config and are sampled with
        // its sampleRatio.
        return CloudConfigCtrl.Builder()
            .setProductId(productId)
            .setAreaHost(SystemRegionHost())
            .setHttpClient(client)
            .setEnv(if (isTestEnv(apiEnv)) ApiEnv.TEST else ApiEnv.RELEASE)
            .setLogLevel(logLevel)
            .setIdProvider(
                BuildInfo(
                    channelId,
                    buildNum, region
                )
            )
            .setStatisticHandler(
                CloudConfigStatisticHandler(
                    config
                ), config.sampleRatio
            )
            .setExceptionHandler(
                CloudConfigExceptionHandler(
                    center
                )
            )
    }

    /**
     * Returns null when config is null or SharedPreferences cannot be opened, and throws
     * IllegalArgumentException when the config has no context. All other work either runs here or
     * is queued on the IO pool.
     */
    fun build(builder: OkHttpClient.Builder, config: HeyConfig?): HeyCenter? {
        config ?: return null

        if (config.context == null) {
            throw IllegalArgumentException("ensure you have set correct application Context !!")
        }

        val logger = Logger(config.logLevel)
        config.logHook?.let { logger.setLogHook(it) }
        val center = HeyCenter(config.context, logger)
        logger.info("HeyTap init", "config is $config")
        // addService is called on HeyCenter itself rather than on this center, unlike
        // regComponent, which registers a component on the center just created.
        HeyCenter.addService(IUrlParse::class.java, HttpUrlParse())
        HeyCenter.addService(IRequestHandler::class.java, OKHttpRequestHandler(config.dnsTimeConfig))
        HeyCenter.addService(IpVerifyService::class.java, IpUtil)

        val processProperties = ProcessProperties(config.context, logger, config.appId)

        // The preferences name comes from ProcessProperties and mode 0 is private. If anything is
        // thrown, init logs it and returns null, but the three services added above stay
        // registered.
        val sp: SharedPreferences = try {
            config.context.getSharedPreferences(processProperties.spName(), 0)
        } catch (t: Throwable) {
            logger.error("HeyTap init", t.message.safe())
            return null
        }
        HeyCenter.addService(IAppInfo::class.java, AppInfo(config.context, logger))
        val deviceInfo = DeviceInfo(
            config.context, logger,
            config.heyTapId.safe(), config.allUseGlsbKey, sp
        )
        center.regComponent(IDeviceInfo::class.java, deviceInfo)

        val env = config.apiEnv
        // An empty appId stays empty; any other gets an underscore prefix, so "123" becomes
        // "_123". The DNS DAO is created with this key and the process flag.
        val appIdKey = if (config.appId.isEmpty()) config.appId else "_${config.appId}"

        val dnsDao = HttpDnsDao
            .create(
                config.context,
                center.logger,
                processProperties.processFlag(),
                appIdKey
            )

        // The stat helper and the optional statistic callback are registered only when statistics
        // are enabled.
        if (config.statConfig.enable) {
            center.regComponent(
                HttpStatHelper::class.java,
                HttpStatHelper(center, config.statConfig, sp, deviceInfo)
            )
            config.statConfig.statisticCaller?.let { center.regComponent(StatisticCallback::class.java, it) }
        }

        // The same pool, either the config's own or HeyCenter's IO pool, runs the DNS prefetch
        // task and the async init runnable.
        val ioThreadPool = config.threadPool ?: HeyCenter.getIOExcPool()
        val strategyResolver = StrategyResolver.getInstance()
        // Only interceptor registration happens here. The resolver is initialized later in the
        // runnable, and only when a controller was built.
        if (config.iPv6Config.useIpv6Switcher) {
            strategyResolver.registerInterceptor(center)
        }

        var appTraceAdapter: AppTraceImpl? = null
        // 如果有 okhttp 链路追踪，则移除
        if (config.appTraceConfig.isTraceEnabled()) {
            // A blank product id gets a fresh TraceSettingStore. Otherwise the setting comes from
            // TraceSettingCache under the product id, the same lookup the runnable makes before
            // handing that store the controller.
            val traceSetting = if (config.cloudProductId.isBlank()) TraceSettingStore(logger) else TraceSettingCache.get(config.cloudProductId, logger)
            appTraceAdapter = AppTraceImpl(traceSetting, config.appTraceConfig)
            // The explicit iterator lets matching entries be removed during the loop, which a
            // for-each loop would reject with ConcurrentModificationException. After the add
            // below, the builder holds exactly one AppTraceInterceptor, even if the builder is
            // reused.
            val it = builder.interceptors().iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next is AppTraceInterceptor) {
                    it.remove()
                }
            }
            builder.addInterceptor(AppTraceInterceptor(logger, appTraceAdapter))
        }

        // Either HTTP DNS or external DNS turns this block on. appTraceAdapter is null here when
        // tracing is disabled.
        if (config.httpDnsConfig.isEnableHttpDns() || config.extDnsConf.isEnable()) {
            val dns = HttpDnsConfig(
                env,
                config.httpDnsConfig.getRegion()
            )
            val httpDnsCore = HttpDnsCore(
                center, dns, config.httpDnsConfig, config.extDnsConf,
                dnsDao, sp, appTraceAdapter, ioThreadPool
            )

            // Prefetch runs only when PrefetchSwitch is enabled, while the preload always runs.
            // Both happen only inside this DNS-enabled branch.
            ioThreadPool.execute {
                if (PrefetchSwitch.isEnabled()) {
                    httpDnsCore.prefetch()
                }

                PreloadManager.preload(config.context, logger)
            }
            // One HttpDnsCore instance serves both HttpDnsApi and ConnectionInfoStore for this
            // center.
            center.regComponent(HttpDnsApi::class.java, httpDnsCore)
            center.regComponent(ConnectionInfoStore::class.java, httpDnsCore)
        }
        // The name is set on whichever pool thread runs this and is not restored afterwards. The
        // controller is built first because every later step reads ctrl.
        val asyncInitRunnable = Runnable {
            Thread.currentThread().name = "HeyCenterHelper"
            val ctrl = getCloudConfig(center, config)
            if (config.iPv6Config.useIpv6Switcher && ctrl != null) {
                strategyResolver.initialize(ctrl, center, config.cloudProductId)
            }

            if (config.appTraceConfig.isTraceEnabled() && ctrl != null) {
                val traceSettingStore =
                    TraceSettingCache.get(config.cloudProductId, logger)
                traceSettingStore.setCloudControl(ctrl)
            }

            // With a blank product id, ctrl is null and the assertion below throws. The catch logs
            // a warning and leaves detection and its listener unregistered.
            if (config.enableNetDetect) {
                try {
                    val manager = HttpDetector.create(config.context, config.cloudProductId, ctrl!!)
                    center.regComponent(NetworkDetectorManager::class.java, manager)
                    config.detectListener?.let {
                        center.regComponent(IDetectListener::class.java, it)
                    }
                } catch (t: Throwable) {
                    logger.warn("HeyTap init", "network detection not registered", t)
                }
            }

            // ctrl is non-null only when the product id is non-blank, so in practice ctrl decides
            // whether this and the similar blocks below run. Each block adds the cached logic as a
            // HeyCenter service before binding it to the controller.
            if (config.cloudProductId.isNotBlank() && ctrl != null) {
                val connectionConfigLogic =
                    ConnectionLogicCache.get(config.cloudProductId)
                HeyCenter.addService(ConnectionConfigLogic::class.java, connectionConfigLogic)
                connectionConfigLogic.setCloudConfigCtrl(ctrl, config, logger)
            }

            if (config.cloudProductId.isNotBlank() && ctrl != null) {
                val timeoutsLogic =
                    TimeoutsLogicCache.get(config.cloudProductId)
                HeyCenter.addService(TimeoutsLogic::class.java, timeoutsLogic)
                timeoutsLogic.setCloudConfigCtrl(ctrl, config, logger)
            }

            if (config.cloudProductId.isNotBlank() && ctrl != null) {
                val quicConfigLogic =
                    QuicConfigLogicCache.get(config.cloudProductId)
                HeyCenter.addService(QuicConfigLogic::class.java, quicConfigLogic)
                quicConfigLogic.setCloudConfigCtrl(ctrl, config.context, logger)
            }

            if (config.cloudProductId.isNotBlank()) {
                GslbLogicCache.get(config.cloudProductId).setCloudConfigCtrl(ctrl!!, center)
            }

            // apply registers the cached RetryLogic on this center and returns the same object, so
            // setCloudConfigCtrl is chained on that instance.
            if (config.cloudProductId.isNotBlank()) {
                RetryLogicCache.get(config.cloudProductId)
                    .apply {
                        center.regComponent(
                            RetryLogic::class.java,
                            this
                        )
                    }
                    .setCloudConfigCtrl(ctrl!!)
            }
            // Hubble and weak-net logic are registered as components of this center. Connection,
            // timeouts, QUIC and TLS logic are added through HeyCenter.addService instead.
            if (config.cloudProductId.isNotBlank() && ctrl != null) {
                HubbleLogicCache.get(config.cloudProductId)
                    .apply {
                        center.regComponent(
                            HubbleConfigLogic::class.java,
                            this
                        )
                    }
                    .setCloudConfigCtrl(ctrl, center)
            }
            if (config.cloudProductId.isNotBlank() && ctrl != null) {
                WeakNetLogicCache.get(config.cloudProductId)
                    .apply {
                        center.regComponent(
                            WeakNetLogic::class.java,
                            this
                        )
                    }
                    .setCloudConfigCtrl(ctrl, center)
            }

            if (config.cloudProductId.isNotBlank() && ctrl != null) {
                val tlsConfigLogic =
                    TlsConfigCache.get(config.cloudProductId)
                HeyCenter.addService(TlsConfigLogic::class.java, tlsConfigLogic)
                tlsConfigLogic.setCloudConfigCtrl(ctrl, config.context, logger)
            }

            // Exception collection is set up last and does not depend on the controller.
            if (config.enableCollector) {
                TrackException.initExceptionProcess(config.context, HttpStatHelper.APP_CODE)
            }
        }
        // From here on, the calling thread runs at the same time as the async init, so components
        // registered in the runnable may not exist yet when this method returns.
        ioThreadPool.execute(asyncInitRunnable)
        // A null or empty defUserAgent falls back to Version.userAgent().
        val ua = if (config.defUserAgent.isNullOrEmpty()) Version.userAgent() else config.defUserAgent
        setDefaultUserAgent(center, ua)
        config.unexpectedCallback?.let { setUnexpectedCallback(center, it) }
        // The center and config are attached to the builder, which is the last step before the
        // center is returned.
        builder.heyCenter(center, config)
        return center
    }
}
