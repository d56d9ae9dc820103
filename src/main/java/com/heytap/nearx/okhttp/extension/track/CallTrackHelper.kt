/*
 * Collects one call's extra tracking details in fields as the event callbacks arrive. It copies
 * them into the call's CallStat extras on call end, call failure and response headers end. Each
 * copy writes everything collected so far under fixed keys, so a later copy overwrites the earlier
 * one with a fuller value. Race timings need raceQuicStart or raceTcpStart before the matching
 * result, because elapsed time is measured from the stored start. raceStart forgets earlier race
 * results, while timeouts and stream failures keep growing for the helper's whole life.
 */
package com.heytap.nearx.okhttp.extension.track

import android.os.SystemClock
import com.heytap.nearx.okhttp.extension.track.bean.RaceQuicInfo
import com.heytap.nearx.okhttp.extension.track.bean.RaceTcpInfo
import com.heytap.nearx.okhttp.extension.util.getCallStat
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * The details [OldCallTrackHelper] does not report: QUIC/TCP race results, the timeouts and retry
 * count used per route, TLS resumption and stream failures. They join the call's CallStat before it is reported.
 */
class CallTrackHelper(private val statHelper: HttpStatHelper) {
    private val TAG = "CallTrackHelper"
    private var quicStart = 0L
    private var tcpStart = 0L
    private var raceQuic: RaceQuicInfo? = null
    private var raceTcp: RaceTcpInfo? = null
    private val timeouts = mutableListOf<String>()
    private var tlsResume: Int? = null
    private val streamFailures = StringBuilder()

    private fun flush(call: Call) {
        // Nothing is written when the call has no CallStat, for example when it is not a RealCall.
        val extras = call.getCallStat()?.extras ?: return
        raceQuic?.let { extras["race_quic"] = it.toString() }
        raceTcp?.let { extras["race_tcp"] = it.toString() }
        // Entries are joined with ";", for example "quic connect=5000; connect=10000 retry=1".
        if (timeouts.isNotEmpty()) extras["timeouts"] = timeouts.joinToString(";")
        tlsResume?.let { extras["tls_resume"] = it.toString() }
        if (streamFailures.isNotEmpty()) extras["stream_failed"] = streamFailures.toString()
    }

    /**
     * Hands the info constructor the elapsed milliseconds since start, the class names and
     * messages of the throwable and of its cause, and a failure flag that is true only when
     * success is false and a throwable is given.
     */
    private fun <T> race(start: Long, success: Boolean, t: Throwable?, info: (Long, String?, String?, String?, String?, Boolean) -> T) =
        info(SystemClock.uptimeMillis() - start, t?.javaClass?.name, t?.message, t?.cause?.javaClass?.name, t?.cause?.message, !success && t != null)

    /**
     * Empty when the route or its socket address is missing, so the entry then starts with a
     * space.
     */
    private fun route(route: Route?) = route?.socketAddress()?.toString().orEmpty()

    fun callStart(call: Call) {}
    fun callEnd(call: Call) = flush(call)
    fun callFailed(call: Call, ioe: IOException) = flush(call)
    fun dnsStart(call: Call, domainName: String) {}
    fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {}
    fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {}
    fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {}
    fun connectionAcquired(call: Call, connection: Connection) {}
    fun connectionReleased(call: Call, connection: Connection) {}
    fun secureConnectStart(call: Call) {}
    fun secureConnectEnd(call: Call, handshake: Handshake?, tlsResume: Int?) {
        // A null value keeps tls_resume out of the extras on the next flush.
        this.tlsResume = tlsResume
    }
    fun newSteam(call: Call) {}
    fun requestHeadersStart(call: Call) {}
    fun requestHeadersEnd(call: Call, request: Request) {}
    fun requestBodyStart(call: Call) {}
    fun requestBodyEnd(call: Call, byteCount: Long) {}
    fun requestEnd(call: Call, isSuccess: Boolean) {}
    fun responseHeadersStart(call: Call) {}
    fun responseHeadersEnd(call: Call, response: Response, connection: Connection) = flush(call)
    fun responseBodyStart(call: Call) {}
    fun responseBodyEnd(call: Call, byteCount: Long, connection: Connection) {}
    fun responseEnd(call: Call, isSuccess: Boolean, response: Response?) {}

    fun log(connectTimeout: Int, retryCount: Int, route: Route?) {
        // With no route, log(10000, 1, null) adds " connect=10000 retry=1".
        timeouts += "${route(route)} connect=$connectTimeout retry=$retryCount"
    }

    fun log(protocol: String, readTimeout: Int, writeTimeout: Int, retryCount: Int, route: Route?) {
        timeouts += "${route(route)} $protocol read=$readTimeout write=$writeTimeout retry=$retryCount"
    }

    fun log(protocol: String, connectTimeout: Int, retryCount: Int, route: Route?) {
        timeouts += "${route(route)} $protocol connect=$connectTimeout retry=$retryCount"
    }

    fun raceStart(call: Call) {
        // Later flushes then carry only the new race's results, but race keys already copied into
        // the extras stay there.
        raceQuic = null
        raceTcp = null
    }

    fun raceQuicStart(call: Call, connectTimeout: Int) {
        quicStart = SystemClock.uptimeMillis()
        // The QUIC connect timeout joins the same list as the per-route entries.
        timeouts += "quic connect=$connectTimeout"
    }

    fun raceQuicResult(call: Call, success: Boolean, throwable: Throwable?) {
        raceQuic = race(quicStart, success, throwable, ::RaceQuicInfo)
    }

    fun raceTcpStart(call: Call) {
        tcpStart = SystemClock.uptimeMillis()
    }

    fun raceTcpResult(call: Call, success: Boolean, throwable: Throwable?, protocol: Protocol?) {
        raceTcp = race(tcpStart, success, throwable, ::RaceTcpInfo)
    }

    fun streamFailed(call: Call, throwable: Exception) {
        // Each failure adds its detail text and a ";", so two failures end up as "A:x;B:y;".
        streamFailures.append(throwable.detail()).append(';')
        statHelper.getLogger().debug(TAG, "stream failed ${throwable.detail()}")
    }
}
