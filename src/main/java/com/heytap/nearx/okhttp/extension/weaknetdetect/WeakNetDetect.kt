/*
 * Collects one call's network quality facts from connection lifecycle events and reports them when
 * the call ends or fails. Event methods such as connectStart, connectSocketEnd, connectEnd,
 * newSteam and responseHeadersEnd update mutable fields shared on one instance. callEnd or
 * callFailed then passes those fields to WeakNetSendUtil.send. For HTTP/3, calQuicInfo parses the
 * QUIC report string for RTT, loss rate and the 0-RTT flag. Connect durations depend on
 * connectStart having set connStartTime first.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect

import android.os.SystemClock
import com.heytap.nearx.a.a.TrackAdapter
import com.heytap.nearx.okhttp.extension.track.detail
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.internal.connection.RealConnection
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

internal class WeakNetDetect(statisticsHelper: HttpStatHelper) {
    /**
     * The tag records the id of the thread that built the instance, not of the thread that later
     * logs.
     */
    private val TAG = "WeakNetDetect " +Thread.currentThread().id
    // dns解析是否成功
    private var dnsSuccess = false
    // socket连接是否成功
    private var connectSuccess = false
    // call请求是否成功
    private var callSuccess = false
    // socket连接失败原因
    private var connectFailReason = ""
    // http协议版本
    private var protocolStr = ""
    // socket连接时长
    private var socketCostTime = 0L
    // 连接耗时
    private var connectCostTime = 0L
    // 丢包率
    private var lossRate = 0.0
    // rtt时延
    private var rtt = 0
    // 连接开始时间
    private var connStartTime = 0L
    // 连接是否被复用
    private var isReuse = true
    //连接是否是0Rtt
    private var isZeroRtt = false

    private val logger = statisticsHelper.getLogger()
    private val trackAdapterDelegate = lazy {
        TrackAdapter.create(statisticsHelper.getContext(), statisticsHelper.getStatisticSdkCaller(), logger)
    }

    /**
     * Reading trackAdapter here resolves the lazy delegate, so TrackAdapter.create runs during
     * construction.
     */
    init {
        WeakNetSendUtil.proxyTrack(trackAdapter, logger)
    }

    private val trackAdapter: TrackAdapter
    private get() = trackAdapterDelegate.value


    private fun calQuicInfo(call: Call, connection: Connection) {
        logger.debug(TAG,"calQuicInfo ${call.request().url()}")

        // Only HTTP/3 on a RealConnection is parsed. protocolStr is set by connectionAcquired,
        // connectEnd or connectFailed.
        var isHttp3: Boolean = protocolStr == Protocol.HTTP_3.toString()
        if (connection is RealConnection && isHttp3) {
            var cwndInfo = connection.getQuicReportInfo()
            //5;15280;0;12;1025;14103;754526;60271;0;  0;                     1;   18;2;0;
            //1;2892928;0;21;117784;3027036;997068144;19; 997075108;695905;1;   18;2;0;
            //0    1     2  3   4       5      6       7     8       9      10  11 12 13
            // #2#1;11257191015;0;201;6717680;20380422;4807886;24199;21329534182;16869;1;29;1;1;
            // 0    1          2  3   4       5        6       7     8       9      10  11 12 13
            if (cwndInfo.startsWith("##")) {
                cwndInfo = cwndInfo.substring(2)
                // Indices up to 12 are read below, so the string needs at least 13 fields.
                val fields: List<String> = cwndInfo.split(';', ignoreCase = false, limit = 0)
                val s_rtt:Int = fields[0].toInt()
                val lost_bytes = fields[4].toLong()
                val sent_bytes = fields[6].toLong()

                var is0rtt: Boolean = (fields[12].toInt() == 1)
                rtt = s_rtt
                // For a 0-RTT connection this replaces the duration set in connectEnd with 0.
                if (is0rtt) {
                    connectCostTime = 0
                }
                // The loss rate is lost bytes over sent bytes; for example, 754 lost of 75400 sent
                // gives 0.01. When nothing was sent it is -1.0, which avoids dividing by zero.
                lossRate = when{
                    sent_bytes > 0 ->{
                        logger.debug(TAG,"lost_bytes: $lost_bytes, sent_bytes: $sent_bytes")
                        lost_bytes.toDouble()/sent_bytes
                    }
                    else ->{
                        -1.0
                    }
                }
                logger.debug(TAG,"s_rtt: $s_rtt, lossRate: $lossRate")
            }
        }
    }

    /**
     * Sends the current field values. Both callEnd and callFailed call this, so each terminal
     * event produces one report.
     */
    private fun sendToWeakNetDetect() {
        WeakNetSendUtil.send(
            callSuccess,
            dnsSuccess,
            connectSuccess,
            connectFailReason,
            connectCostTime,
            lossRate,
            rtt,
            logger
        )

    }

    /**
     * 当call调用失败时
     */
    fun callFailed(call: Call, ioe: Throwable) {
        logger.debug(TAG,"callFailed ${call.request().url()}" + " ex " + ioe.detail());
        callSuccess = false
        // The failure reason is the exception's class name. dnsSuccess and connectSuccess keep
        // whatever earlier events set.
        connectFailReason = ioe.javaClass.name
        sendToWeakNetDetect()
    }

    /**
     * 当call调用结束时
     */
    fun callEnd(call: Call) {
        logger.debug(TAG,"callEnd ${call.request().url()}")
        callSuccess = true
        // isReuse is cleared by connectStart and set by newSteam. When it is still true, DNS and
        // connect are reported as successful with zero cost.
        if(isReuse){
            //复用连接
            dnsSuccess = true
            connectSuccess = true
            connectCostTime = 0L
        }
        sendToWeakNetDetect()
    }

    /**
     * 当dns解析结束时
     */
    fun dnsEnd(call: Call, inetAddressList: List<InetAddress>) {
        logger.debug(TAG,"dnsEnd ${call.request().url()}")
        // An empty address list counts as a DNS failure.
        dnsSuccess = inetAddressList.isNotEmpty()
    }

    /**
     * 当socket调用结束时
     */
    fun connectEnd(call: Call, protocol: Protocol?) {
        logger.debug(TAG,"connectEnd ${call.request().url()}")
        connectSuccess = true
        // For a null protocol, toString gives "null", which never matches HTTP_3.
        protocolStr = protocol.toString()
        // For HTTP/3 the cost runs from connStartTime to now unless the request is 0-RTT; for
        // example, a start of 1000 and a now of 1350 gives 350 ms. For other protocols it is the
        // socket time from connectSocketEnd or raceTcpResult.
        connectCostTime = if (protocolStr == Protocol.HTTP_3.toString()) {
            if(isZeroRtt){
                //如果该连接是0rtt，那么首包耗时为0
                0L
            }else{
                SystemClock.uptimeMillis() - connStartTime
            }
        } else {
            socketCostTime
        }
    }

    /**
     * 当socket调用失败时
     */
    fun connectFailed(call: Call, ioe: IOException, protocol: Protocol?) {
        logger.debug(TAG,"connectFailed ${call.request().url()}" + " ex " + ioe.detail());
        connectSuccess = false
        // varint 与 quic连接失败混淆
        if (protocol != null) {
            protocolStr = protocol.toString()
        }
        connectCostTime = if (protocolStr == Protocol.HTTP_3.toString()) {
            if(isZeroRtt){
                //如果该连接是0rtt，那么首包耗时为0
                0L
            }else{
                SystemClock.uptimeMillis() - connStartTime
            }
        } else {
            socketCostTime
        }
    }

    /**
     * 当socket调用开始时
     */
    fun connectStart(call: Call, inetSocketAddress: InetSocketAddress) {
        logger.debug(TAG,"connectStart ${call.request().url()}")
        // Quic request cancel 后retry，connectStart调用会复写
        if (connStartTime == 0L) {
            connStartTime = SystemClock.uptimeMillis()
        }
        isReuse = false
        dnsSuccess = inetSocketAddress.address.hostAddress != null
    }

    /**
     * 在connection获取到时调用
     */
    fun connectionAcquired(call: Call, connection: Connection) {
        logger.debug(TAG,"connectionAcquired ${call.request().url()}")
        protocolStr = connection.protocol().toString()
    }

    /**
     * open创建stream后调用
     */
    fun newSteam(call: Call) {
        val url = call.request().url()
        isReuse = true
        // The 0-RTT flag comes from the request and is read later by connectEnd and connectFailed.
        isZeroRtt = call.request().isZeroRtt()
        logger.debug(TAG,"newSteam:${url}, is0Rtt:${isZeroRtt}")
    }

    /**
     * 当响应头被回复结束时调用
     */
    fun responseHeadersEnd(call: Call, connection: Connection) {
        logger.debug(TAG,"responseHeadersEnd ${call.request().url()}")
        // The info is parsed at both header end and body end, so the body-end values overwrite the
        // earlier ones.
        calQuicInfo(call, connection)
    }

    /**
     * 当响应体被回复结束时调用
     */
    fun responseBodyEnd(call: Call, connection: Connection) {
        logger.debug(TAG,"responseBodyEnd ${call.request().url()}")
        calQuicInfo(call, connection)
    }

    /**
     * 当socket连接时长
     */
    fun connectSocketEnd(call: Call) {
        logger.debug(TAG,"connectSocketEnd ${call.request().url()}")
        // This is measured from connStartTime, so connectStart must have run first.
        socketCostTime = SystemClock.uptimeMillis() - connStartTime
    }

    fun raceTcpResult(call: Call, result: Boolean, tcpConnTime: Long) {
        logger.debug(TAG,"raceTcpResult ${call.request().url()}， success：${result}")
        // A lost race leaves the earlier socketCostTime in place.
        if (result) {
            socketCostTime = tcpConnTime
        }
    }
}
