/*
 * Chooses the cloud config host for the current country or region and caches it between calls.
 * init stores the controller and, when a hardcode resource exists, registers its bytes as an
 * interceptor. getHost must follow init, since before that it returns the empty initial host.
 * getHost derives the area code and rebuilds the host through resolveHost only when the network
 * checks pass and something has changed or failed. resolveHost maps the area to a domain, checks
 * DNS and falls back to the fixed CN or SEA hosts.
 */
package com.heytap.nearx.tangramconfig

import android.net.Uri
import com.heytap.common.Logger
import com.heytap.env.TestEnv
import com.heytap.nearx.tangramconfig.api.AreaCode
import com.heytap.nearx.tangramconfig.api.AreaHostSource
import com.heytap.nearx.tangramconfig.convert.CountryCodeHandler
import com.heytap.nearx.tangramconfig.url.CloudUrls
import com.heytap.nearx.tangramconfig.util.LogUtils
import com.heytap.nearx.tangramconfig.validation.StringValidators
import com.heytap.nearx.tangramconfig.util.ContextUtils
import java.io.InputStream
import java.net.InetAddress

class DynamicAreaHost : AreaHostSource {
    /**
     * Null until init; until then getHost returns the cached host untouched.
     */
    private var config: CloudConfigCtrl? = null

    /**
     * Set by resolveHost when the last built domain had no DNS addresses; while true, each getHost
     * call with network rebuilds the host.
     */
    @Volatile
    private var domainUnreachable: Boolean = false
    internal val initialHost: String = baseHost
    /**
     * 用来记录，上一个目前正在使用的国家或者环境的名字
     */
    @Volatile
    private var currentAreaCode: String = ""

    /**
     * Empty until the first rebuild; debug environments overwrite it with the test URL on each
     * getHost call.
     */
    @Volatile
    private var resolvedHost: String = ""
    internal companion object {
        private val cnEntity =
            AreaHostEntity("CN", AreaCode.CN.host(), tag = "")

        private val seaEntity =
            AreaHostEntity("SEA", AreaCode.SEA.host(), tag = "")

        private val baseHost: String =
            Uri.parse(
                CloudUrls.cloudUrl(
                    "")).host ?: ""

        private val fallbackHost: String = Uri.parse(
            CloudUrls.cloudUrl()).host ?: cnEntity.host
    }

    /**
     * Resource name is hardcode_ plus the base host; outside test it comes from the class loader,
     * in test from TestEnv, where failures are logged and become null so init skips the
     * interceptor.
     */
    private fun openHardcodeStream(test: Boolean, logger: Logger): InputStream? {
        val name = "hardcode_" + initialHost
        return if (!test)
            SystemRegionHost::class.java.classLoader?.getResourceAsStream(name)
        else {
            try {
                TestEnv.cloudConfigResource(name)
            } catch (e: Exception) {
                logger.warn("DynamicAreaHost", "无可用hardcode 配置:$name, $e")
                null
            }
        }
    }

    private fun ensureScheme(host: String): String =
        if (!host.startsWith("http")) "https://$host" else host

    private fun resolveHost(host: String, config: CloudConfigCtrl): String {
        // CN (exact case) and OC (any case) use the fallback host; every other area derives from
        // the base host.
        val originalDomain = when {
            host == cnEntity.countryCode -> fallbackHost

            host.uppercase() == "OC" -> fallbackHost
            else ->
                // 海外用这个
                initialHost
        }

        // 防止当前国家为空或者当前域名为空    因为后面有一些操作，如下面判断流程
        if (originalDomain.isEmpty() || host.isEmpty()) {
            return ""
        }
        var resultUrl: String = ""
        var error: Exception? = null
        try {
            val hashFirst = originalDomain.split('.')[0]
            resultUrl = if (config.isDebugEnv) {
                TestEnv.cloudConfigUrl()
            } else {
                // Domains whose first label contains cn are used as is; otherwise the area is
                // appended to that label, e.g. conf.example.com with area IN becomes
                // conf-in.example.com.
                if (hashFirst.contains("CN".lowercase())) {
                    originalDomain
                } else {
                    originalDomain
                        .replace(hashFirst, hashFirst + "-" + host.lowercase())
                }
            }
        } catch (e: Exception) {
            error = e
        }
        if (error == null) {
            try {

                config.logger.info("DynamicAreaHost", "根据国家或地区，当前使用的域名是" +
                        "  $resultUrl   ")

                // Stored so the next getHost retries; unreachable domains are replaced by the CN
                // or SEA host as given, so only a reachable derived domain passes through
                // ensureScheme.
                domainUnreachable = !isResolvable(resultUrl)
                if (domainUnreachable) {
                    resultUrl = when {
                        cnEntity.countryCode.equals(host) || host.uppercase() == "OC" ->
                            if (config.isDebugEnv) TestEnv.cloudConfigUrl() else cnEntity.host
                        else -> seaEntity.host
                    }
                } else {
                    resultUrl = ensureScheme(resultUrl)
                }
            } catch (e: Exception) {
                error = e
            }
        }
        // Errors are only logged: a failure in the first step leaves the result empty, while a
        // later one keeps the derived value.
        if (null != error) {
            config.logger.error("DynamicAreaHost", "获取CDN域名出现错误" +
                    "  ${error.message}")
        }
        config.logger.info("DynamicAreaHost", "域名连通性判断完成，最终使用域名为" +
                "  $resultUrl")

        return resultUrl
    }



    /**
     * 判断域名连通性
     */
    private fun isResolvable(host: String?): Boolean {
        LogUtils.debug("DynamicAreaHost", " 当前正在检查的host is " +
                " $host ")
        // A lookup that throws counts as no addresses, so unknown hosts yield false instead of an
        // exception.
        val allByName = try {
            InetAddress.getAllByName(host)
        } catch (e: Exception) {
            arrayOf<InetAddress>()
        }

        return allByName.isNotEmpty()
    }

    /**
     * 获取新的domian
     */
    override fun getHost(): String? {
        val ctl = this.config
        if (ctl != null) {
            //如果外部没有设置areaCode 的情况下，按照从 getCountry
            var areaCode = ctl.regionCode
            val isAreaCodeEmpty = areaCode.isNullOrEmpty()
            if (isAreaCodeEmpty) {
                areaCode = CountryCodeHandler.resolveCountryCode(
                    ctl.context,
                    ctl.logger)
            }
            val context = ctl.context
            val isNetworkAvailable = ContextUtils.isNetworkAvailable(context)
            val connectConditionSatisfiedOrNot = ctl.isNetworkAvailable() &&isNetworkAvailable
            // A rebuild needs both the controller's network switch and real connectivity;
            // otherwise the previous host, possibly empty, is returned.
            if (connectConditionSatisfiedOrNot &&(areaCode != currentAreaCode||!StringValidators.validator().isValid(resolvedHost)||domainUnreachable)) {
                currentAreaCode = areaCode
                resolvedHost =  resolveHost(areaCode,ctl)
            }
            if (isAreaCodeEmpty){
                //说明需要外部获取areaCode 的情况，那么请求结束后进行保存
               ctl.updateRegionCode(areaCode)
                val countryTmp = ctl.regionCode
                config?.logger?.let {
                    it.info(
                        "DynamicAreaHost",
                        "获取当前CDN域名为$resolvedHost" +
                                "  更新请求配置地区参数${countryTmp} ")
                }

            }
            config?.logger?.let {  it.info(
                "DynamicAreaHost", " 获取当前CDN域名为$resolvedHost" +
                        "  当前国家或地区为${areaCode}    联网开关为${ ctl.isNetworkAvailable()}  网络状况为 $isNetworkAvailable") }

            // Runs after caching, so in debug the test URL always replaces any rebuilt host.
            if(ctl.isDebugEnv){
                resolvedHost = TestEnv.cloudConfigUrl()
                config?.logger?.let { it.debug("DynamicAreaHost", "由于是测试环境最终还是使用host :" +
                        "  ${resolvedHost}   ") }
            }

        }
        return resolvedHost
    }

    override fun init(config: CloudConfigCtrl) {
        val logger = config.logger
        this.config = config
        val regionCode = config.regionCode
        val hardcode = openHardcodeStream(config.isDebugEnv, logger)
        hardcode?.let { input ->
            //add hardcode interceptor
            val bytes = input.readBytes()
            config.addInterceptor(
                CachedHardcodeBytes(
                    bytes,
                    logger, this))
            input.close()
        }
        logger.info("DynamicAreaHost", ">>>>> 初始化域名服务，默认国家或地区码为： $regionCode<")
    }

}
