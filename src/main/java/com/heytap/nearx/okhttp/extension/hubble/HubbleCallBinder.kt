/*
 * Turns the phase callbacks of a request into HubbleCache updates and weak-network checks. Each
 * instance holds the state of its request: dnsKey from onDnsStart, callKey from onConnectStart or
 * connectionAcquired, phase start times, and the network type, ISP and protocol last read. A start
 * method stamps a time and raises a counter. The matching end method computes the elapsed
 * milliseconds and passes them to HubbleCache and, when WeakNetDetectManager.getInstance is
 * non-null, to its checks. Header, connect-success and call-success events are recorded under
 * callKey, so they depend on a connect start or a connection acquisition having set it first.
 */
package com.heytap.nearx.okhttp.extension.hubble

import com.heytap.common.device.DeviceInfo
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * 将一次请求的各阶段事件记录到[HubbleCache]，并交给弱网检测
 **/

class HubbleCallBinder(statHelper: HttpStatHelper) {
    val statHelper = statHelper
    private val logger: Logger = statHelper.getLogger()
    private val deviceInfo: DeviceInfo = statHelper.getDeviceInfo()
    /**
     * Stays empty until a connection is started or acquired. onCallFailed uses this to tell how
     * far the request got.
     */
    private var callKey = ""
    /**
     * Built with an empty IP, so it differs from callKey for the same host.
     */
    private var dnsKey = ""
    private var callStartTime: Long = 0          //call开始时间
    private var dnsStartTime: Long = 0            //dns开始时间
    private var connectStartTime: Long = 0        //connet开始时间
    private var headerStartTime: Long = 0         //header开始时间
    private var networkType = ""                  //网络类型
    private var isp = ""                          //运营商
    /**
     * Set at call start. onCallSuc ends a bandwidth detection only when it is true.
     */
    private var isTriggerBandWidthDetect = false   //是否触发过检测
    /**
     * Stays empty until connectionAcquired runs.
     */
    private var protocol = ""                     //http协议

    /**
     * 在dns解析开始时执行该方法
     * @param call
     */
    fun onDnsStart(call: Call) {
        val method: String = call.request().method()
        networkType = deviceInfo.getNetworkType()
        isp = deviceInfo.getIsp()
        val host: String = call.request().url().host()
        // Also creates the entity with its route fields before the DNS counter is raised.
        dnsKey = HubbleCache.getKeyAndCacheEntity(networkType, isp, method, "", host)
        dnsStartTime = System.currentTimeMillis()
        HubbleCache.onDnsStart(dnsKey, logger)
    }

    /**
     * 在dns解析结束时执行该方法
     * @param inetAddressList
     */
    fun onDnsEnd(inetAddressList: List<InetAddress>) {
        // An empty address list counts as a DNS failure and requests a throttled flush. No
        // weak-network check runs in that case.
        if (inetAddressList.isEmpty()) {
            HubbleCache.onDnsFail(dnsKey, logger)
        } else {
            val nowTime = System.currentTimeMillis()
            // Example: a start at 1000 ms and an end at 1180 ms give 180 ms, which is recorded as
            // DNS time and passed to the delay check along with the end timestamp.
            val deltaTime = nowTime - dnsStartTime
            HubbleCache.onDnsSuc(dnsKey, deltaTime, logger)
            //解析成功后，进行DNS检测
            val weakNetDetectManager =
                WeakNetDetectManager.getInstance(logger)
            weakNetDetectManager?.checkDnsTimeDelay(deltaTime, nowTime)
        }
    }

    /**
     * 连接开始时执行该方法
     * @param call
     * @param inetSocketAddress
     */
    fun onConnectStart(call: Call, inetSocketAddress: InetSocketAddress) {
        val method: String = call.request().method()
        networkType = deviceInfo.getNetworkType()
        isp = deviceInfo.getIsp()
        val host: String = call.request().url().host()
        val ip: String = inetSocketAddress.getAddress().getHostAddress()
        // The resolved IP is part of the key, so each address of a host is counted separately from
        // the others and from the DNS entry.
        callKey = HubbleCache.getKeyAndCacheEntity(networkType, isp, method, ip, host)
        connectStartTime = System.currentTimeMillis()
        HubbleCache.onConnectStart(callKey, logger)
    }

    /**
     * 连接成功时执行该方法
     */
    fun onConnectSuc() {
        val nowTime = System.currentTimeMillis()
        val deltaTime = nowTime - connectStartTime
        HubbleCache.onConnectSuc(callKey, deltaTime, logger)
        val weakNetDetectManager =
            WeakNetDetectManager.getInstance(logger)
        weakNetDetectManager?.checkConnectTimeDelay(deltaTime, nowTime)
    }

    /**
     * 连接失败时执行该方法
     */
    fun onConnectFail() {
        HubbleCache.onConnectFail(callKey, logger)
    }

    /**
     * 请求开始时执行该方法
     */
    fun onCallStart() {
        logger.debug(HubbleCache.TAG, "HubbleCallBinder:onCallStart")
        callStartTime = System.currentTimeMillis()
        val weakNetDetectManager =
            WeakNetDetectManager.getInstance(logger)
        // Records whether the manager actually began a bandwidth measurement at this start time. A
        // null manager counts as not started.
        isTriggerBandWidthDetect =
            weakNetDetectManager != null && weakNetDetectManager.checkAndStartCalculationBandwidth(callStartTime)
    }

    /**
     * 请求响应成功时执行该方法
     */
    fun onCallSuc() {
        val endTime = System.currentTimeMillis()
        // Measured from onCallStart, so the time covers the whole call.
        val deltaTime = endTime - callStartTime
        HubbleCache.onCallSuc(callKey, deltaTime, logger)
        //当BandWidth触发了检测的时候
        if (isTriggerBandWidthDetect) {
            val weakNetDetectManager =
                WeakNetDetectManager.getInstance(logger)
            weakNetDetectManager?.endBandwidthDetect(
                deltaTime,
                endTime,
                networkType, isp, protocol
            )
        }
    }

    /**
     * 请求响应失败时执行该方法
     * @param call
     * @param ioe
     */
    fun onCallFailed(call: Call, ioe: IOException) {
        //callKey为空说明还没有开始连接
        if (callKey.isEmpty()) {
            //已经开始dns解析

            if (dnsKey.isNotEmpty()) {
                // DNS has started but no connection exists yet. The failure is counted on the DNS
                // entity, and the return skips the weak-network failure check.
                HubbleCache.onCallFail(dnsKey, logger)
                return

            } else {
                //这种情况dns都没解析，其实此时call_time,header_time,connect_time,dns_time 都是0
                //但仍然需要计入统计的总数。
                val method: String = call.request().method()
                // Nothing has started yet, so a key with an empty IP is built here to make sure
                // the failure still counts in the totals.
                networkType = deviceInfo.getNetworkType()
                isp = deviceInfo.getIsp()
                val host: String = call.request().url().host()
                callKey = HubbleCache.getKeyAndCacheEntity(networkType, isp, method, "", host)
            }
        }
        // Call failures flush immediately, without throttling.
        HubbleCache.onCallFail(callKey, logger)
        val nowTime = System.currentTimeMillis()
        val deltaTime = nowTime - callStartTime
        val weakNetDetectManager =
            WeakNetDetectManager.getInstance(logger)
        weakNetDetectManager?.checkFailReason(ioe, deltaTime, nowTime, networkType, isp, protocol)
    }

    /**
     * 获取到连接时记录http协议
     * @param call
     * @param connection
     */
    fun connectionAcquired(call: Call, connection: com.heytap.nearx.okhttp3.Connection) {
        // The protocol is recorded before the early return, so it is set even when the key already
        // exists.
        protocol = connection.protocol().name
        // A non-empty callKey means onConnectStart already built the key. When no connect started,
        // for example on a reused connection, the key is built here from the route address.
        if (!callKey.isEmpty()) {
            logger.debug(HubbleCache.TAG, "HubbleCallBinder: connectionAcquired: callKey.isNotEmpty callKey = ${callKey}")
            // 已经在onConnectStart中执行过,无需再统计
            return
        }
        logger.debug(HubbleCache.TAG, "HubbleCallBinder: connectionAcquired")
        val method: String = call.request().method()
        networkType = deviceInfo.getNetworkType()
        isp = deviceInfo.getIsp()
        val host: String = call.request().url().host()
        val rawSocket: String? = connection.route().socketAddress()?.address?.getHostAddress()

        // A missing socket address falls back to an empty IP. That matches the DNS-phase key when
        // the network type and ISP are unchanged.
        val ip: String = rawSocket ?: ""
        callKey = HubbleCache.getKeyAndCacheEntity(networkType, isp, method, ip, host)
    }

    /**
     * 请求头开始执行该方法
     */
    fun onHeaderStart() {
        headerStartTime = System.currentTimeMillis()
        HubbleCache.onHeaderStart(callKey, logger)
    }

    /**
     * 请求头成功执行该方法
     */
    fun onHeaderSuc() {
        val nowTime = System.currentTimeMillis()
        // The elapsed header time goes to the cache total and, with the end timestamp, to the
        // header delay check.
        val deltaTime = nowTime - headerStartTime
        HubbleCache.onHeaderSuc(callKey, deltaTime, logger)
        val weakNetDetectManager =
            WeakNetDetectManager.getInstance(logger)
        weakNetDetectManager?.checkHeaderTimeDelay(deltaTime, nowTime)
    }
}
