/*
 * Connects HTTP DNS to the HeyCenter request pipeline and acts as its HttpDnsApi and
 * ConnectionInfoStore. The init block builds an Environment, a ServerHostManager and a
 * WhiteListManager. Only when HTTP DNS or all-net DNS is enabled does it also build a DnSetCache
 * with its DomainUnitManager and DnSetList. It then registers lookup interceptors and request and
 * response header handlers. Outgoing requests get TAP-SET, cached header extras and Route-Data,
 * and TAP-GSLB response headers flow back into CacheClient. Connect results mark cached IpInfo
 * entries, persist them through HttpDnsDao and may start a background address refresh.
 * Cache-backed calls return false or null, or do nothing, while dnSetCache is null.
 */
package com.heytap.httpdns

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.heytap.common.CacheCore
import com.heytap.common.bean.DnsType
import com.heytap.common.c.ConnectionInfoStore
import com.heytap.common.interfaces.DeviceResource
import com.heytap.common.interfaces.HttpDnsApi
import com.heytap.common.interfaces.IpVerifyService
import com.heytap.common.interfaces.RequestHeaderHandler
import com.heytap.common.interfaces.ResponseHeaderHandler
import com.heytap.common.util.StringUtil
import com.heytap.common.util.TimeUtil
import com.heytap.httpdns.allnet.AllNetConfig
import com.heytap.httpdns.allnet.AllNetHttpDns
import com.heytap.httpdns.env.Environment
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.resolve.DnSetCache
import com.heytap.httpdns.resolve.HttpDnsInterceptor
import com.heytap.httpdns.gslb.CacheClient
import com.heytap.httpdns.dnsList.DnSetList
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.ServerHostManager
import com.heytap.httpdns.serverHost.ServerHost
import com.heytap.httpdns.serverHost.ServerHostUtil
import com.heytap.httpdns.whilteList.WhiteListManager
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.trace.AppTrace
import java.util.concurrent.ExecutorService
import okhttp3.httpdns.IpInfo

/**
 * init copies the constructor parameters into the private fields of the same names. When executor
 * is null, the HeyCenter IO pool backs both the Environment and all-net init.
 */
class HttpDnsCore(
        heyCenter: HeyCenter,
        config: HttpDnsConfig,
        settings: DnsSettings,
        allNetConfig: AllNetConfig,
        domainConfig: HttpDnsDao,
        prefs: SharedPreferences,
        trace: AppTrace?,
        executor: ExecutorService?): HttpDnsApi, ConnectionInfoStore {

    private val heyCenter: HeyCenter
    private val config: HttpDnsConfig
    private val settings: DnsSettings
    private val allNetConfig: AllNetConfig
    private val domainConfig: HttpDnsDao
    private val prefs: SharedPreferences
    private val trace: AppTrace?
    private val environment: Environment
    private val executor: ExecutorService?
    private val serverHostManager: ServerHostManager
    private val whiteList: WhiteListManager
    /**
     * Stays null unless HTTP DNS or all-net DNS was enabled at construction, so every reader goes
     * through ?. or a local copy.
     */
    private var dnSetCache: DnSetCache? = null
    private var domainUnitManager: DomainUnitManager? = null
    private var dnSetList: DnSetList? = null
    /**
     * CacheClient is built on the first getHeaderBuilder call rather than in init, and it is
     * handed this core.
     */
    private val headerBuilderLazy: Lazy<CacheClient>


    fun getEnvironment(): Environment {
        return environment
    }

    fun getServerHostManager(): ServerHostManager {
        return serverHostManager
    }


    fun getWhiteList(): WhiteListManager {
        return whiteList
    }


    fun getHeaderBuilder(): CacheClient {
        return headerBuilderLazy.value
    }


    override fun getFallbackMode(host: String): Int {
        if (!settings.isEnableHttpDns() && !allNetConfig.isEnable()) {
            return 0
        }
        // getService may return null. The == true test then treats the host as not being an IP.
        val ipVerify = HeyCenter.getService(IpVerifyService::class.java)
        return when {
            settings.isEnableHttpDns() && isWhiteListed(host) -> 1
            ipVerify?.verifyAsIpAddress(host) == true -> 0
            allNetConfig.isEnable() -> AllNetHttpDns.getDnsType()
            else -> 0
        }
    }

    /**
     * The flag is stored per host under gslb_force_local_dns_ followed by the host and defaults to
     * false. When it is true, buildRequestHeaders sends no TAP-SET header at all.
     */
    private fun isForceLocalDns(host: String): Boolean {
        return getEnvironment().getSharedPreferences()
                .getBoolean("gslb_force_local_dns_$host", false)
    }

    companion object {

        @Volatile
        private var sharedCache: CacheCore<String>? = null
        fun getOrCreateCache(executor: ExecutorService): CacheCore<String>? {
            if (sharedCache == null) {
                synchronized(HttpDnsCore::class.java) {
                    if (sharedCache == null) {
                        sharedCache = CacheCore.create(executor)
                    }
                }
            }
            return sharedCache
        }
    }

    // Fields are joined by \u0001 and sent Base64-encoded in the Route-Data header.
    private fun buildRouteData(): String {
        // A leading 1 comes first, then package, app id, version name, device model, region and
        // channel at fixed positions. The channel has no trailing separator.
        var result = "1\u0001${getEnvironment().getDeviceResource().getPackageName()}\u0001"
        result += settings.getAppId().toString() + "\u0001"
        result += getEnvironment().getDeviceResource().getVersionName().toString() + "\u0001"
        result += getEnvironment().getDeviceResource().getDeviceModel().toString() + "\u0001"
        result += settings.getRegion().toString() + "\u0001"
        result += settings.getChannel().toString()
        // NO_WRAP keeps the encoded value on one line, because a header value cannot contain line
        // breaks.
        return Base64.encode(
                result.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP
        ).toString(Charsets.UTF_8)
    }


    override fun checkWhiteHost(host: String) {
        whiteList.checkHost(host)
    }


    /**
     * Only white-listed hosts are tracked. On success, only entries whose markSuccess returns true
     * are persisted. On failure, every matching entry is marked failed and persisted. A refresh
     * check then runs on the IO executor.
     */
    override fun reportConnectResult(
            host: String,
            port: Int?,
            ip: String,
            resultCode: Boolean,
            msg: String
    ) {
        if (!isWhiteListed(host)) {
            return
        }
        // A new AddressInfo with the HTTP type and current carrier is used when the cache is
        // absent or has no record for the host.
        val addressInfo: AddressInfo = dnSetCache?.getAddressInfo(host) ?: AddressInfo(
                host,
                DnsType.TYPE_HTTP.value(),
                StringUtil.nonNull(getEnvironment().getDeviceResource().getCarrierName())
        )
        var filterIPInfo: MutableList<IpInfo>
        var carrier = getEnvironment().getDeviceResource().getCarrierName()
        // This is read here on the calling thread, so the background refreshIpInfo sees the unit
        // set as it was at report time.
        var dnSet = StringUtil.nonNull(
                dnSetCache?.getDnUnitSet(host)
        )
        val iPInfoList: MutableList<IpInfo> = addressInfo.ipList
        // The carrier must match case-sensitively, since ignoreCase is false, and ip must appear
        // among the entry's host addresses.
        filterIPInfo = iPInfoList.filter { info: IpInfo ->
                    val inetAddress = info.inetAddressList?.map { it.hostAddress }
                    (info.carrier.equals(carrier, false) && inetAddress?.contains(ip) == true)
                }
                .filter { port == null || it.port == port }
                .toMutableList()
        var iterator = filterIPInfo.iterator()
        var list = mutableListOf<IpInfo>()
        while (iterator.hasNext()) {
            val iPInfo = iterator.next()

            // Each matching entry overwrites latelyIp, so with several matches the last one
            // iterated wins.
            if (resultCode) {
                addressInfo.latelyIp = iPInfo
                if (iPInfo.markSuccess()) {
                    list.add(iPInfo)
                    getEnvironment().getLogger().info("HttpDnsCore", "mark ip success:$iPInfo")
                }
            } else {
                iPInfo.markFailed(1, TimeUtil.currentTime(), msg)
                getEnvironment().getLogger().warn("HttpDnsCore", "mark IP failed:$iPInfo")
                list.add(iPInfo)
            }
        }
        // If nothing matched, an empty list is passed.
        domainConfig.updateIpInfo(list)
        // The task is queued after the marks above, so refreshIpInfo judges availability with this
        // report already applied.
        getEnvironment().getIoExecutor().execute(
                Runnable { refreshIpInfo(addressInfo, resultCode, this, dnSet) })


    }

    /** 389: the server asks for this host's addresses to be resolved again. */
    override fun evictHost(host: String) {
        evictDomain(host, false)
    }

    /** A white-listed host may be retried once on each further address HTTP DNS gave for it. */
    override fun retryLimit(host: String): Int? = dnSetCache?.getAddressInfo(host)?.ipList?.size?.minus(1)?.takeIf { it > 0 }

    /** Connect result of a route: HTTP DNS addresses are marked, all-net ones reported to the vendor. */
    override fun reportRouteResult(url: String, ip: String, dnsType: Int, success: Boolean, timeout: Boolean, msg: String) {
        when (dnsType) {
            // A URL without a host is skipped. Any dnsType other than these two is ignored.
            DnsType.TYPE_HTTP.value() -> Uri.parse(url).host?.let { reportConnectResult(it, null, ip, success, msg) }
            // A URL with no scheme reports an empty protocol.
            DnsType.TYPE_HTTP_ALLNET.value() -> reportAllNetResult(url, Uri.parse(url).scheme ?: "", dnsType, success, timeout, msg)
        }
    }

    /**
     * This is also reachable directly through HttpDnsApi, so the type is checked here too. The
     * built AllNetStat is dropped unless all-net is enabled.
     */
    override fun reportAllNetResult(url: String, protocol: String, dnsType: Int, resultCode: Boolean, isTimeout: Boolean, msg: String) {
        if(dnsType == DnsType.TYPE_HTTP_ALLNET.value()){
            val httpStat = AllNetStat()
            httpStat.setTimeout(isTimeout)
            httpStat.setSuccess(resultCode)
            httpStat.setMsg(msg)
            if (allNetConfig.isEnable()) {
                AllNetHttpDns.reportResult(allNetConfig.getChannelId(), url, protocol, httpStat)
            }
        }

    }


    /**
     * HeyCenter calls this for each response through the handler registered in init, and handler
     * looks up a response header by name. TAP-GSLB is saved against the URL in CacheClient, and
     * TAP-GSLB-KEY replaces the Environment's key. Each header is handled independently.
     */
    fun updateHeaderIps(url: String, handler: (String) -> String?) {
        val gslbResult = handler("TAP-GSLB")
        if (gslbResult != null) {
            getHeaderBuilder().saveGslbResult(url, gslbResult)
        }
        val gslbKey: String? = handler("TAP-GSLB-KEY")

        if (gslbKey != null) {
            getEnvironment().updateGslbKey(gslbKey)
        }
    }

    /**
     * Returns true only when the cache accepts the record and the refreshHost call that follows
     * also returns true. With no cache or a rejected update, no refresh runs.
     */
    fun updateIp(
            host: String,
            ip: String,
            ttl: Long,
            mobileNetOperator: String,
            secret: Boolean
    ): Boolean {
        if (dnSetCache?.updateDnsInfo(host, ip, ttl, mobileNetOperator, secret) == true) {

            if (dnSetCache != null) {
                return dnSetCache?.refreshHost(host, false, true, false) ?: false
            }
        }
        return false
    }



    /**
     * With sync, the refresh runs on the caller's thread and its result is returned. Otherwise it
     * is queued with the same flags and false comes back at once, so false here does not mean
     * failure.
     */
    fun flushOrSchedule(host: String, sync: Boolean): Boolean {

        // A local copy gives the smart cast and the queued task the same instance.
        var cache = dnSetCache
        if (cache != null) {
            if (sync) {
                return cache.refreshHost(host, false, true, true)
            } else {
                getEnvironment().getIoExecutor().execute(
                        Runnable { flushDomain(cache, host) })
            }
        }

        return false
    }

    /**
     * unify is passed as refreshHost's third flag, and evictHost passes false.
     */
    fun evictDomain(hostname: String, unify: Boolean): Boolean {
        var cache = dnSetCache
        return cache?.refreshHost(hostname, false, unify, false) ?: false
    }


    /**
     * Example: flag off and a cached set s1 that is not the default gives TAP-SET=s1. No set, or
     * the default set, gives an empty TAP-SET. Flag on gives no TAP-SET. CacheClient extras are
     * merged afterwards and may replace TAP-SET. Route-Data is written last, so it always wins.
     */
    fun buildRequestHeaders(url: String): Map<String, String> {
        var uri = Uri.parse(url)
        var host = uri.host
        // A URL with no host gets no headers, not even Route-Data.
        if (host == null || host.isEmpty()) {
            return emptyMap<String, String>()
        }
        var result = mutableMapOf<String, String>()
        val forceLocalDns = isForceLocalDns(host)
        if (!forceLocalDns) {
            result["TAP-SET"] = ""
            val dnSet = getDnSet(host)
            if (dnSet != null && dnSet != DomainUnitManager.getDefaultDnSet()) {
                result["TAP-SET"] = dnSet
            }
        }
        val headerExtras = getHeaderBuilder().getHeaders(host)
        result.putAll(headerExtras)
        result["Route-Data"] = buildRouteData()
        return result
    }
    private fun refreshIpInfo(
            addressInfo: AddressInfo,
            resultCode: Boolean,
            core: HttpDnsCore,
            dnSet: String
    ) {
        // Nothing is done after a success, or while the record still has a usable address.
        if (addressInfo.isAddressAvailable || resultCode) {
            return
        } else  {
            core.getEnvironment().getLogger().warn("HttpDnsCore", "refresh dns dnSet $dnSet for has not available ip info")
            // When unit sets are required, a refresh starts only once a unit set is known.
            // Otherwise it always starts.
            if (!core.settings.isUnitSetRequired() || dnSet.isNotEmpty()) {
                val cache = core.dnSetCache
                if (cache != null) {
                    cache.refreshAddress(addressInfo, false, false, false)
                }
            }
        }
    }

    fun clearWhiteList() {
        getWhiteList().clear()
    }

    fun isWhiteListed(host: String): Boolean {
        return getWhiteList().isInWhiteList(host)
    }

    fun getDnSet(host: String): String? {
        var cache = dnSetCache
        return cache?.getDnUnitSet(host)
    }

    // Refreshes the white list when forced or when the manager reports it is due.
    private class RefreshCondition(private val force: Boolean, private val core: HttpDnsCore) {
        /**
         * needRefresh is consulted only when force is false. The result is refresh's own return
         * value, or false when no refresh was due.
         */
        fun evaluate(): Boolean {
            return if (force || core.getWhiteList().needRefresh()) core.getWhiteList().refresh() else false
        }
    }

    private fun runAction(condition: RefreshCondition) {
        condition.evaluate()
    }

    /**
     * With sync, the check runs on the caller's thread and its result is returned. Otherwise the
     * check is queued, false is returned at once, and runAction discards the later result.
     */
    fun runConditionally(force: Boolean, sync: Boolean): Boolean {
        val condition = RefreshCondition(force, this)
        if (sync) {
            return condition.evaluate()
        }
        getEnvironment().getIoExecutor().execute(
                Runnable { runAction(condition) })
        return false
    }

    private fun flushDomain(cache: DnSetCache, host: String) {
        cache.refreshHost(host, false, true, true)
    }

    /**
     * Loads the inner white list from settings into the WhiteListManager. init queues this on the
     * IO executor.
     */
    private fun prefetchDomains(core: HttpDnsCore) {
        core.whiteList.loadWhiteList(core.settings.getInnerWhiteList())
    }

    /** Resolves the inner white list ahead of use. */
    fun prefetch() {
        // All-false flags are used for each host, and nothing happens while dnSetCache is null.
        settings.getInnerWhiteList().forEach { dnSetCache?.refreshHost(it, false, false, false) }
    }

    /**
     * environment is built first because ServerHostManager, WhiteListManager and DnSetCache all
     * take it. dnSetCache is assigned only after its interceptor is registered, and the header
     * handlers are registered last.
     */
    init {
        this.heyCenter = heyCenter
        this.config = config
        this.settings = settings
        this.allNetConfig = allNetConfig
        this.domainConfig = domainConfig
        this.prefs = prefs
        this.trace = trace
        this.executor = executor
        // The !! throws at construction if HeyCenter has no DeviceResource component.
        environment = Environment(
                heyCenter.getContext(), heyCenter.getLogger(), prefs,
                heyCenter.getComponent(DeviceResource::class.java)!!,
                executor ?: HeyCenter.getIOExcPool()
        )
        val httpStatHelper: HttpStatHelper? = heyCenter.getComponent(
                HttpStatHelper::class.java
        )
        serverHostManager = ServerHostManager(
                config,
                settings,
                environment,
                domainConfig,
                httpStatHelper)
        // Passing serverHost as an argument reads the delegate, so the ServerHost is built when
        // WhiteListManager is constructed below. The same instance is then given to DnSetCache.
        val serverHost by lazy {
            ServerHost(config, getEnvironment().getLogger(), trace,
                    ServerHostUtil.getServerHosts(config, getServerHostManager()),
                    getEnvironment())
        }
        whiteList = WhiteListManager(this.config, this.settings, this.environment,
                domainConfig, serverHost,
                httpStatHelper)
        headerBuilderLazy = lazy { CacheClient(this) }


        // The white-list load is asynchronous, so it may still be running when lookups reach the
        // interceptors registered next.
        environment.getIoExecutor().execute(
                Runnable { prefetchDomains(this) })

        // This interceptor is added whether or not HTTP DNS is enabled.
        heyCenter.addLookupInterceptors(WhiteListInterceptor(this.whiteList, heyCenter.getLogger()))
        // Enablement is read only here, so enabling a mode later never creates the cache.
        if (this.settings.isEnableHttpDns() || this.allNetConfig.isEnable()) {
            val cache = DnSetCache(this.config, this.settings,
                    this.environment, domainConfig,
                    serverHost,
                    httpStatHelper)
            AllNetHttpDns.setApiEnv(this.config.getApiEnv())
            heyCenter.addLookupInterceptors(
                    HttpDnsInterceptor(
                            cache, heyCenter.getLogger(),
                            this.settings.isEnableHttpDns(),
                            this.allNetConfig.isEnable(),
                            this.allNetConfig.getChannelId()
                    )
            )
            dnSetCache = cache
            domainUnitManager = DomainUnitManager(this.settings, this.environment, domainConfig,
                            httpStatHelper)
            dnSetList = DnSetList(this.settings, this.environment, domainConfig)
        }
        // Uses the all-net config's own app id, key and secret, with the same executor fallback as
        // the Environment.
        if (this.allNetConfig.isEnable()) {
            AllNetHttpDns.init(this.environment.getContext(), this.allNetConfig.getAppId(),
                    this.allNetConfig.getAppKey(),
                    this.allNetConfig.getAppSecret(), executor ?: HeyCenter.getIOExcPool(),
                    this.environment)
        }
        // Both handlers call back into this core for each request and response.
        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandler {
            override fun addRequestHeader(url: String): Map<String, String> {
                return buildRequestHeaders(url)
            }
        })
        heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderHandler {
            override fun handleRspHeader(url: String, handler: (String) -> String?) {
                updateHeaderIps(url, handler)
            }
        })
    }

}
