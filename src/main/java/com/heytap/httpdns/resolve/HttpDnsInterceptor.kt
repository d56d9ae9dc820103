package com.heytap.httpdns.resolve

import com.heytap.common.Logger
import com.heytap.common.bean.LookupResult
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.httpdns.allnet.AllNetHttpDns

/**
 * Resolves a white-listed host through the HTTP-DNS cache, any other through the all-net resolver when that is
 * on; with no address it hands the lookup on (to the local DNS).
 */
class HttpDnsInterceptor(
    private val cache: DnSetCache,
    private val logger: Logger,
    private val httpDnsEnabled: Boolean,
    private val allNetEnabled: Boolean,
    private val allNetChannelId: String
) : LookupInterceptor {
    override fun intercept(chain: LookupInterceptor.Chain): LookupResult {
        val request = chain.request()
        val host = request.address().host()
        val ips = when {
            httpDnsEnabled && request.inWhiteList -> cache.lookup(host)
            allNetEnabled -> AllNetHttpDns.lookup(allNetChannelId, host)
            else -> emptyList()
        }
        logger.debug("HttpDnsInterceptor", "$host resolved to $ips")
        return if (ips.isEmpty()) chain.proceed(request) else LookupResult.Builder().ipList(ips.toMutableList()).build()
    }
}
