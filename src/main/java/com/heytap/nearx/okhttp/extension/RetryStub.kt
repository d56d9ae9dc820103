/*
 * Static helpers called from the HTTP client's retry, redirect and route-selection code. The two
 * evict helpers remove a pooled connection after a route or I/O failure or a 5xx response. The
 * redirect and retry flag helpers let a per-request RequestAttachInfo tag override the client-wide
 * setting. buildRetryRequest turns 389 and 399 responses into a follow-up request.
 * changeRouteForRetry later reads the 399 code and the TAP-RETRY-IP header from that follow-up to
 * rebuild routes aimed at the chosen IP. The retry389 and retry399 counters in the attach info
 * limit each of those retries to one per request, and canRecover counts connection-level retries
 * against a per-host limit.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.a.RequestAttachInfo
import com.heytap.common.a.TriState
import com.heytap.common.c.ConnectionInfoStore
import com.heytap.common.g.IpUtil
import com.heytap.common.g.RandomUtil
import com.heytap.nearx.okhttp.extension.retry.RetryLogic
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp.extension.util.getAttachInfo
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.internal.connection.RouteException
import com.heytap.nearx.okhttp3.internal.connection.RouteSelector
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import com.heytap.nearx.okhttp3.internal.http2.StreamResetException
import com.heytap.nearx.okhttp3.internal.http3.QuicTimeoutRetryException
import com.heytap.nearx.taphttp.core.HeyCenter

import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

import kotlin.jvm.JvmStatic

class RetryStub {
    companion object {
        @JvmStatic
        fun evictWhenException(
            exception: Exception,
            okHttpClient: OkHttpClient,
            streamAllocation: StreamAllocation?
        ) {
            // only consider this two exception for the time being.
            if (exception is RouteException || exception is IOException
                && (exception !is StreamResetException && exception !is QuicTimeoutRetryException)
            ) {
                // StreamResetException and QuicTimeoutRetryException are excluded above, so their
                // connection stays in the pool. A RouteException or any other IOException evicts
                // the connection the allocation holds, but only when the allocation has an
                // address.
                if (streamAllocation?.address != null) {
                    okHttpClient.connectionPool().evict(streamAllocation.connection())
                }
            }
        }

        @JvmStatic
        fun evictWhenServerError(
            response: Response?,
            okHttpClient: OkHttpClient,
            streamAllocation: StreamAllocation?
        ) {
            if (response == null) return
            // Any code from 500 up, such as 502 or 503, evicts the connection. 4xx responses keep
            // it, and a null response does nothing.
            if (response.code() >= 500) {
                if (streamAllocation?.address != null) {
                    okHttpClient.connectionPool().evict(streamAllocation.connection())
                }
            }
        }


        @JvmStatic
        fun followRedirects(request: Request, client: OkHttpClient): Boolean {
            val customizeInfo = request.tag(RequestAttachInfo::class.java)
            // NONE in the tag means no override, so the client setting is used. TRUE or FALSE wins
            // over it: a client with followRedirects true and a tag of FALSE gives false.
            return if (customizeInfo != null && customizeInfo.followRedirects != TriState.NONE) {
                customizeInfo.followRedirects === TriState.TRUE
            } else {
                client.followRedirects()
            }
        }

        @JvmStatic
        fun followSslRedirects(request: Request, client: OkHttpClient): Boolean {
            val customizeInfo = request.tag(RequestAttachInfo::class.java)
            // Same rule as followRedirects: NONE or a missing tag falls back to the client's
            // followSslRedirects.
            return if (customizeInfo != null && customizeInfo.followSslRedirects != TriState.NONE) {
                customizeInfo.followSslRedirects === TriState.TRUE
            } else {
                client.followSslRedirects()
            }
        }

        @JvmStatic
        fun retryOnConnectionFailure(request: Request, client: OkHttpClient): Boolean {
            val attachInfo = request.getAttachInfo()
            val retryConfig = attachInfo?.retryOnConnectionFailure
            // A missing attach info, a null field and NONE all fall back to the client's
            // retryOnConnectionFailure.
            if (retryConfig != null && retryConfig != TriState.NONE
            ) {
                return retryConfig === TriState.TRUE
            }
            return client.retryOnConnectionFailure()
        }

        @JvmStatic
        fun buildRetryRequest(
            heyCenter: HeyCenter?,
            streamAllocation: StreamAllocation?,
            route: Route?,
            userResponse: Response
        ): Request? {
            val logger = heyCenter?.logger
            val request = userResponse.request()
            // Without a HeyCenter the store is null, so a 389 response skips the host eviction but
            // still retries.
            val connInfoStore = heyCenter?.getComponent<ConnectionInfoStore>(ConnectionInfoStore::class.java)
            val code = userResponse.code()
            when (code) {
                389 -> {
                    // A 389 response drops the stored connection info for this host and resends
                    // the same request unchanged.
                    connInfoStore?.evictHost(request.url().host())
                    val retryInfo = request.tag(RequestAttachInfo::class.java)
                    val count = retryInfo?.retry389
                    // A positive counter means a 389 retry already happened, and null stops
                    // further follow-ups. When the tag has no retry389 counter, count is null and
                    // the request is returned each time.
                    if (count != null && count.get() > 0) {
                        logger?.error(
                            "RetryStub",
                            "389 retry just only once"
                        )
                        return null
                    }
                    count?.set(1)
                    // Marks the current connection so the retried request does not get a new
                    // stream on it.
                    streamAllocation?.noNewStreams()
                    logger?.debug(
                        "RetryStub",
                        "$code code clear the connection"
                    )
                    return request
                }
                /* 399 IP */
                399 -> {
                    // A 399 response carries a comma-separated list of IPs in TAP-RETRY-IP, and
                    // one valid entry is picked from it.
                    val ips = getRetryIp(userResponse.header("TAP-RETRY-IP"))
                    val requestBuilder: Request.Builder = request.newBuilder()
                    if (ips != null && !ips.isEmpty()) {
                        //Set the current IP in this header to facilitate the cloud to exclude this IP
                        val oldSocketAddress: String? =
                            route?.socketAddress()?.address?.hostAddress
                        if (oldSocketAddress != null) {
                            requestBuilder.header("Last-Ip", oldSocketAddress)
                        }
                        // Replaces the header with the single chosen IP, which changeRouteForRetry
                        // reads to build its routes.
                        requestBuilder.header("TAP-RETRY-IP", ips)
                    }
                    // MAX-RETRY is set even when no usable IP was found.
                    requestBuilder.header("MAX-RETRY", "TRUE")
                    //Clear the connection pool for this domain name
                    streamAllocation?.noNewStreams()
                    logger?.debug(
                        "RetryStub",
                        "$code code clear the connection"
                    )
                    return requestBuilder.build()
                }
                else -> return null
            }
        }

        // picks one random valid IP from the comma separated header value
        private fun getRetryIp(ipHeaderValue: String?): String? {
            if (ipHeaderValue == null || ipHeaderValue.isEmpty()) {
                return null
            }
            // Entries are split on commas without trimming, so each raw entry is checked and added
            // as-is by IpUtil.isIp.
            val ips = ipHeaderValue.split(",")
            val ipList = mutableListOf<String>().apply {
                ips.forEach {
                    if (IpUtil.isIp(it) && !it.trim().isEmpty()) {
                        add(it)
                    }
                }
            }
            if (ipList.isEmpty()) {
                return null
            }
            val randomIp = ipList[RandomUtil.nextInt(ipList.size)]
            return randomIp
        }


        @JvmStatic
        fun canRecover(
            heyCenter: HeyCenter?,
            chain: Interceptor.Chain,
            exception: IOException
        ): Boolean {
            // 检查是否为连接错误，只有这种情况下才进行重试
            val customizedExMsg = exception.message
            // Only an exception whose message contains "connect", or an UnknownHostException, can
            // be retried. Every other exception returns false before any counter is read or
            // changed.
            val isChangeRouteByCustom = customizedExMsg?.contains("connect") ?: false
            if (!isChangeRouteByCustom && exception !is UnknownHostException) {
                return false
            }

            val logger = heyCenter?.logger
            val request = chain.request()
            val retryTime = RequestExtFunc.getRetryTime(request)

            // 检查当前重试次数的限制
            val customRetryConfig = heyCenter?.getComponent<ConnectionInfoStore>(ConnectionInfoStore::class.java)?.retryLimit(request.url().host())
            // 获取 RetryLogic 的重试配置
            val redirectRetryConfig = heyCenter?.getComponent<RetryLogic>(RetryLogic::class.java)?.retryLimit(request.url().host())
            // 上述两个值取最大
            val limit = if (customRetryConfig != null && redirectRetryConfig != null) {
                // The limit is the larger of the two configured limits: a store limit of 2 and a
                // RetryLogic limit of 3 give 3. If only one exists it is used, and with neither
                // the limit is 0, so no retry happens.
                customRetryConfig.coerceAtLeast(redirectRetryConfig)
            } else {
                customRetryConfig ?: redirectRetryConfig ?: 0
            }
            // retryTime is stored on the request. With a limit of 3, calls seeing counts 0, 1 and
            // 2 return true, and the fourth call sees 3 and stops.
            if (retryTime >= limit) {
                return false
            }
            val nextRetryTime = retryTime + 1
            // The count is stored before returning true, so the next failure of this request sees
            // the increased number.
            RequestExtFunc.setRetryTime(request, nextRetryTime)
            logger?.debug(
                "RetryStub Custom",
                "enterRetry start ,number $nextRetryTime of retry times , url is ${request.url()}"
            )
            RequestExtFunc.setRetryStatus(request)
            return true
        }

        @Throws(InterruptedIOException::class, UnknownHostException::class)
        fun changeRouteForRetry(
            request: Request, routeSelection: RouteSelector.Selection?,
            selectedRoute: Route?
        ): RouteSelector.Selection? {
            //As long as you don't modify the url, just set the proxy IP and socketAddress through the route can use the cloud IP connection.
            val attachInfo = request.tag(RequestAttachInfo::class.java)
            val code = attachInfo?.lastResponseCode
            // Any code other than 399 returns null. A missing attach info also returns null.
            if (code != 399) {
                return null
            }
            // TAP-RETRY-IP holds the single IP that buildRetryRequest chose.
            val ips = request.header("TAP-RETRY-IP")

            val retryInfo = request.tag(RequestAttachInfo::class.java)
            val count = retryInfo?.retry399
            // A second 399 route change for the same request throws InterruptedIOException, which
            // ends the retry. Without a retry399 counter the check never triggers.
            if (count != null && count.get() > 0) {
                throw InterruptedIOException("399 cant't retry more than once")
            }
            count?.set(1)

            if (ips != null) {
                val ipList: MutableList<String> =
                    ips.split(",".toRegex()).toMutableList()
                val routes = arrayListOf<Route>()
                // The loop runs at most once and only uses the first IP. break exits early when
                // there is no entry or it is not a valid IP, which leaves routes empty.
                for (i in 0 until 1) {
                    val ip = ipList.firstOrNull() ?: break
                    if (!IpUtil.isIp(ip)) {
                        break
                    }
                    //Modify all IP to cloud control IP
                    val allRoutes = routeSelection?.getAll()
                    // Every route in the current selection is pointed at the same IP, keeping its
                    // address, proxy and port. Only when there is no selection is the single
                    // selected route converted.
                    if (allRoutes != null) {
                        for (route in allRoutes) {
                            val newRoute = convertRoute(route, ip)
                            routes.add(newRoute)
                        }
                    } else if (selectedRoute != null) {
                        val newRoute = convertRoute(selectedRoute, ip)
                        routes.add(newRoute)
                    }
                }

                // An empty list, from a missing or invalid IP, returns null instead of an empty
                // Selection.
                return if (!routes.isEmpty()) {
                    RouteSelector.Selection(routes)
                } else null

            }
            return null

        }

        @Throws(UnknownHostException::class)
        private fun convertRoute(routeIt: Route, ip: String): Route {
            val address = routeIt.address()
            val host = address.url().host()
            val proxy = routeIt.proxy()
            val socketAddress = routeIt.socketAddress()
            // Only DIRECT routes are rewritten. For a proxied route the socket address is the
            // proxy's, so that route is returned unchanged.
            if (proxy.type() == Proxy.Type.DIRECT) {
                var socketAddressIt: InetAddress? = null
                if (IpUtil.isIpv4(ip)) {
                    // getByAddress attaches the original host name to the raw IPv4 bytes without a
                    // DNS lookup. An IPv6 literal is parsed by getByName.
                    socketAddressIt = InetAddress.getByAddress(host, IpUtil.ipv4ToBytes(ip))
                } else if (IpUtil.isIpv6(ip)) {
                    socketAddressIt = InetAddress.getByName(ip)
                }
                // The original port is kept, so only the target address changes.
                val customSocketAddress = InetSocketAddress(socketAddressIt, socketAddress.port)
                return Route(address, proxy, customSocketAddress)
            }
            return routeIt
        }
    }

}
