/*
 * Derives per-call network phase durations from event-listener callbacks and reports them through
 * HttpStatHelper. Each callback first stamps the call's time stat, then subtracts matching start
 * and end marks to get DNS, connect, TLS, request, response-header and body durations. These go
 * into the helper's fields and the CallStat that callStart attaches to the call; without that
 * CallStat most callbacks stop right after stamping. A repeated DNS, connect or TLS phase also
 * goes into extraTime. recordH2Time appends the current durations to the stat lists, and
 * redirectReset clears them before the next stream.
 */
package com.heytap.nearx.okhttp.extension.track

import android.os.SystemClock

import com.heytap.common.bean.DnsType
import com.heytap.common.ext.orZero
import com.heytap.common.util.safe
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp.extension.util.getCallStat
import com.heytap.nearx.okhttp.extension.util.getConnectRouteType
import com.heytap.nearx.okhttp.extension.util.getQuicRtt
import com.heytap.nearx.okhttp.extension.util.getTargetIp
import com.heytap.nearx.okhttp.extension.util.getTimeStat
import com.heytap.nearx.okhttp.extension.util.setCallStat
import com.heytap.nearx.okhttp.extension.util.setNetworkType
import com.heytap.nearx.okhttp.extension.util.setQuicRtt
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Corresponding to [CallStat],DNS, connect, TLS, request and response header duration
 */
class OldCallTrackHelper(private val statHelper: HttpStatHelper) {
    private val logger = statHelper.getLogger()
    /**
     * The id is that of the thread that builds the helper, not of the threads that later run the
     * callbacks.
     */
    private val TAG: String = "OldCallTrackHelper ${Thread.currentThread().id}"
    /**
     * DNS parse time, duration, ms
     */
    private var dnsTime: Long = 0
    /**
     * Socket establishes a socket connection with the hostname (not SSL handshake) duration of time, ms
     */
    private var connectTime: Long = 0
    /**
     * Tls handshake time duration of time, ms
     */
    private var tlsTime: Long = 0
    /**
     * Request time, time taken to send request headers and request body (if any), ms
     */
    private var requestTime: Long = 0
    /**
     * Response time of response headers, ms
     */
    private var responseHeaderTime: Long = 0

    /**
     * Http redirection and h2 reuse acquire socket time
     */
    private var extraTime = ExtraTime()

    private fun getCallStat(call: Call): CallStat? {
        return call.getCallStat()
    }

    private fun isQuic(protocol: String): Boolean {
        // Any other protocol string counts as non-QUIC, including the empty string set by
        // redirectReset and the "HTTP" fallback set in connectFailed.
        return protocol == Protocol.HTTP_3.name
    }

    /**
     * When h2 is reused to collect, the number of time needs to be continuously increased
     */
    private fun recordH2Time(callStat: CallStat) {
        // Appends one entry to each of the five lists per call, so entries at the same index
        // describe the same stream.
        callStat.httpStat.dnsTimes.add(dnsTime)
        callStat.httpStat.connectTimes.add(connectTime)
        callStat.httpStat.tlsTimes.add(tlsTime)
        callStat.httpStat.requestTimes.add(requestTime)
        callStat.httpStat.responseHeaderTimes.add(responseHeaderTime)
    }

    /**
     * In the redirection scenario, the data needs to be reset
     */
    private fun redirectReset(callStat: CallStat) {
        // Zeroing is required because dnsEnd, connectEnd and secureConnectEnd treat a nonzero
        // previous value as a repeated phase and copy the new duration into extraTime.
        dnsTime = 0
        connectTime = 0
        tlsTime = 0
        requestTime = 0
        responseHeaderTime = 0
        extraTime.reset()
        callStat.commonStat.protocol = ""
        callStat.quicStat.apply {
            // Restarts the QUIC clock at the current uptime, so the next stream's QUIC timing does
            // not include the earlier one.
            quicStartTime = SystemClock.uptimeMillis()
            quicDnsTime = 0
            quicConnectTime = 0
            quicHeaderTime = 0
            quicErrorMessage.clear()
        }
    }

    private fun setCallStat(call: Call, callStat: CallStat) {
        call.setCallStat(callStat)
    }

    fun callEnd(call: Call) {
        call.getTimeStat()?.markCallEnd()
        // The end mark is stamped before the null check, so the time stat records the end even
        // when no CallStat was attached.
        val callStat = getCallStat(call) ?: return
        val isQuic = isQuic(callStat.commonStat.protocol)
        val timeStat = call.getTimeStat()

        // Collect response body time
        if (isQuic) {
            timeStat?.run {
                // Body time is end minus start; for example, marks at 1200 and 1450 give 250 ms.
                // It is reported only when a time stat exists.
                callStat.quicStat.quicBodyTime = responseBodyEndTime - responseBodyStartTime
                statHelper?.callQuicBody(callStat, true)
            }
        } else {
            timeStat?.run {
                callStat.httpStat.bodyTime = responseBodyEndTime - responseBodyStartTime
                statHelper?.callHttpBody(callStat, true)
            }
        }

    }

    fun callFailed(call: Call, ioe: IOException) {
        call.getTimeStat()?.markCallEnd()
        val callStat = getCallStat(call) ?: return
        statHelper?.callException(callStat, ioe)
        call.getTimeStat()?.run {
            // Request time is measured up to the response-header start mark. Header time is zeroed
            // so the failed stream adds a zero header entry when recordH2Time appends it.
            requestTime = responseHeadersStartTime - networkRequestStart
            responseHeaderTime = 0
            recordH2Time(callStat)
        }
        // The call end and the body are both reported as unsuccessful, and the body goes to the
        // QUIC or HTTP channel that matches the recorded protocol.
        statHelper?.callEnd(callStat, false)
        if (isQuic(callStat.commonStat.protocol)) {
            statHelper?.callQuicBody(callStat, false)
        } else {
            statHelper?.callHttpBody(callStat, false)
        }
    }

    fun callStart(call: Call) {
        call.getTimeStat()?.markFallbackStart()
        val url = call.request().url

        // The CallStat is created from the URL host, the encoded path and the request's network
        // type. It is attached only when it is non-null.
        val callStat: CallStat? = statHelper?.run {
            callStart(url.host(), url.encodedPath(), call.request().networkType())
        }
        callStat?.let {
            setCallStat(call, it)
        }

    }

    fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        call.getTimeStat()?.markConnectEnd()
        val callStat = call.getCallStat() ?: return
        call.getTimeStat()?.let {
            val time = it.connectEndTime - it.connectStartTime

            // Example: a first connect of 40 ms leaves extraTime alone and sets connectTime to 40.
            // A second connect of 55 ms sees 40 > 0, stores 55 in extraTime.connect, and then
            // overwrites connectTime with 55.
            if (connectTime > 0) {
                extraTime.connect = time
            }
            connectTime = time
            callStat.quicStat.quicConnectTime = time
        }
    }

    fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        call.getTimeStat()?.markConnectFailed()
        val callStat = call.getCallStat() ?: return
        // The target IP and protocol are filled in before reporting. A null protocol is recorded
        // as "HTTP", and the QUIC RTT is read only when the earlier protocol was HTTP/3.
        callStat.commonStat.targetIp = call.getTargetIp() ?: ""
        if (isQuic(callStat.commonStat.protocol)) {
            callStat.quicStat.quicRtt = call.getQuicRtt() ?: 0
        }
        callStat.commonStat.protocol = protocol?.name ?: "HTTP"

        // The accumulated extra durations are stored as one string entry and then cleared, so the
        // next attempt starts from empty.
        callStat.httpStat.extraTimes.add(extraTime.toString())
        extraTime.reset()
        statHelper?.connFailed(
            callStat,
            inetSocketAddress.address?.hostAddress.safe(),
            DnsType.fromValue(call.getConnectRouteType().orZero()),
            ioe
        )
    }

    fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {

    }

    fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        call.getTimeStat()?.markConnectStart()
        call.setQuicRtt(0)
    }

    fun connectionAcquired(call: Call, connection: Connection) {
        // The network type from the route is stored on the call before any CallStat check, so it
        // is set even when no stats are kept.
        call.setNetworkType(connection.route().address().network)
        val targetIp = connection.route().socketAddress().address?.hostAddress.safe()
        getCallStat(call)?.apply {
            commonStat.targetIp = targetIp
            commonStat.protocol = connection.protocol()?.name.safe()

            // A connection acquisition closes the current set of extra durations in the same way
            // that connectFailed does.
            httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            statHelper?.connAcquire(
                this,
                connection.route().socketAddress().address?.hostAddress.safe(),
                DnsType.fromValue(connection.route().dnsType),
                connection.route().address().network
            )
            // Set domain
            connection.route().socketAddress().address?.hostName?.let {
                quicStat.quicDomain = it
            }
        }
        // The target IP is copied onto the request whether or not a CallStat exists; a missing
        // address gives the value returned by safe().
        RequestExtFunc.setTargetIP(call.request(), targetIp)
    }

    fun connectionReleased(call: Call, connection: Connection) {
    }

    fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        call.getTimeStat()?.markDnsEnd()
        val callStat = getCallStat(call) ?: return
        call.getTimeStat()?.let {
            // Same repeat rule as connectEnd: a second DNS lookup goes to extraTime.dns as well as
            // replacing dnsTime.
            val time = it.dnsEndTime - it.dnsStartTime

            if (dnsTime > 0) {
                extraTime.dns = time
            }
            dnsTime = time
            callStat.quicStat.quicDnsTime = time
        }
    }

    fun dnsStart(call: Call, domainName: String) {
        call.getTimeStat()?.markDnsStart()
        val callStat = getCallStat(call) ?: return
        // Set domain
        callStat.quicStat.quicDomain = domainName
    }

    fun newSteam(call: Call) {
        getCallStat(call)?.apply {
            // Only when more than one protocol entry exists, meaning this is a stream after the
            // first, are the previous stream's durations saved and the working values cleared.
            if (commonStat.protocols.size > 1) {
                // Number of records, reset temporary statistics
                recordH2Time(this)
                redirectReset(this)
            }
        }
    }

    fun requestBodyEnd(call: Call, byteCount: Long) {
        call.getTimeStat()?.markRequestBodyEnd()
    }

    fun requestBodyStart(call: Call) {
        call.getTimeStat()?.markRequestBodyStart()
    }

    fun requestEnd(call: Call, isSuccess: Boolean) {
    }

    fun requestHeadersEnd(call: Call, request: Request) {
        call.getTimeStat()?.markRequestHeadersEnd()
    }

    fun requestHeadersStart(call: Call) {
        call.getTimeStat()?.markNetworkRequestStart()
    }

    fun responseBodyEnd(call: Call, byteCount: Long) {
        call.getTimeStat()?.markResponseBodyEnd()

    }

    fun responseBodyStart(call: Call) {
        call.getTimeStat()?.markResponseBodyStart()
    }

    fun responseEnd(call: Call, isSuccess: Boolean, response: Response) {
    }

    fun responseHeadersEnd(call: Call, response: Response) {
        call.getTimeStat()?.markResponseHeadersEnd()
        val callStat = getCallStat(call) ?: return
        val responseCode = response.code
        statHelper?.callResponseHeadersEnd(callStat, responseCode)

        call.getTimeStat()?.let { timeStat ->
            if (isQuic(callStat.commonStat.protocol)) {
                // QUIC header time is measured from the start of the network request; for example,
                // 100 to 260 gives 160 ms. The QUIC call end is reported here as well as in the
                // non-3xx branch below.
                callStat.quicStat.quicHeaderTime = timeStat.responseHeadersEndTime - timeStat.networkRequestStart
                statHelper?.callEnd(callStat, true)
            }

            // For HTTP/3 this uses the same subtraction as quicHeaderTime, so both values are
            // equal.
            responseHeaderTime = timeStat.responseHeadersEndTime - timeStat.networkRequestStart
        }
        // If the status code is >= 300 and <= 399, a new request will be continued
        if (responseCode < 300 || responseCode > 399) {
            recordH2Time(callStat)
            statHelper?.callEnd(callStat, true)
            callStat.bodyException = true
        }
    }

    fun responseHeadersStart(call: Call) {
        call.getTimeStat()?.markResponseHeadersStart()
        getCallStat(call) ?: return
        call.getTimeStat()?.let {
            // Request time runs from the network request start to the response-header start; for
            // example, 100 to 180 gives 80 ms.
            requestTime = it.responseHeadersStartTime - it.networkRequestStart
        }
    }

    fun secureConnectEnd(call: Call, handshake: Handshake?) {
        call.getTimeStat()?.markSslEnd()
        getCallStat(call) ?: return
        call.getTimeStat()?.let {
            // TLS time is end minus start, with the same repeat rule: a nonzero earlier tlsTime
            // sends the new value to extraTime.tls as well.
            val time = (it.sslEndTime - it.sslStartTime)
            if (tlsTime > 0) {
                extraTime.tls = time
            }
            tlsTime = time
        }
    }

    fun secureConnectStart(call: Call) {
        call.getTimeStat()?.markSslStart()
    }

}
