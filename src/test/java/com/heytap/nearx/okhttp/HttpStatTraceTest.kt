/*
 * Tests the statistics and tracing parts on their own, without a full client setup. It covers
 * HttpStatHelper's sampling and its single report per call, CallTrackHelper and ExceptionStub
 * writing into a call's stat, TrackException's uncaught-exception handler, and the trace factory's
 * sampling. Every event the helpers record is appended to events as an id and map pair, with no
 * filtering, so a test can assert that exactly one event was reported.
 */
package com.heytap.nearx.okhttp

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.a.NetworkType
import com.heytap.common.bean.DnsType
import com.heytap.common.manager.DeviceInfo
import com.heytap.nearx.okhttp.extension.ExceptionStub
import com.heytap.nearx.okhttp.extension.track.CallTrackHelper
import com.heytap.nearx.okhttp.extension.util.getCallStat
import com.heytap.nearx.okhttp.extension.util.setCallStat
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.nearx.taphttp.statitics.TrackException
import com.heytap.trace.TraceRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class HttpStatTraceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Pair<String, Map<String, String>>>()
    private val sink = object : StatisticCallback {
        override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
            events += eventId to map
        }
    }

    /**
     * Each call builds a new HeyCenter. The helper and its DeviceInfo share the "stat" preferences
     * file.
     */
    private fun helper(config: HttpStatConfig) = HttpStatHelper(
        HeyCenter(app, Logger()), config, app.getSharedPreferences("stat", 0),
        DeviceInfo(app, Logger(), "", false, app.getSharedPreferences("stat", 0))
    )

    @Test
    fun statisticsSampleCallsAndReportHeaderAndBodyResultOnce() {
        // With statistics disabled, callStart returns null, so no stat exists to report.
        assertNull(helper(HttpStatConfig(false, 100, sink)).callStart("h", "/", NetworkType.DEFAULT))
        // With 0 in place of 100, the call is not sampled and again gets no stat.
        assertNull(helper(HttpStatConfig(true, 0, sink)).callStart("h", "/", NetworkType.DEFAULT))

        val stats = helper(HttpStatConfig(true, 100, sink))
        val stat = stats.callStart("h", "/p", NetworkType.WIFI)!!
        stat.commonStat.protocol = "HTTP_1_1"
        stats.connFailed(stat, "10.0.0.1", DnsType.TYPE_HTTP, SocketTimeoutException("connect timed out"))
        stats.connAcquire(stat, "127.0.0.1", DnsType.TYPE_HTTP, NetworkType.WIFI)
        // Header end and callEnd(true) alone do not report anything, as the empty check below
        // shows.
        stats.callResponseHeadersEnd(stat, 200)
        stats.callEnd(stat, true)
        // The failure is marked as a body exception. It is added to the error, and the stat is
        // still not reported.
        stat.bodyException = true
        stats.callException(stat, IOException("body cut"))
        stats.callEnd(stat, false)
        assertTrue(events.isEmpty())
        // The body result triggers the one report. Its false outcome gives success=false, even
        // though callEnd(true) came first.
        stats.callHttpBody(stat, false)

        val (event, map) = events.single()
        assertEquals(HttpStatHelper.EVENT_HTTP, event)
        assertEquals("127.0.0.1", map["target_ip"])
        assertEquals("HTTP_1_1", map["protocol"])
        // DnsType.TYPE_HTTP is reported as "1".
        assertEquals("1", map["dns_type"])
        assertEquals("false", map["success"])
        assertTrue(map["error"]!!.contains("10.0.0.1") && map["error"]!!.contains("body cut"))
    }

    @Test
    fun callTrackerAndStreamFailureJoinTheCallStat() {
        val stats = helper(HttpStatConfig(true, 100, sink))
        val client = OkHttpClient()
        // Port 1 is never contacted. The call only carries the stat that the tracker writes into.
        val call = client.newCall(Request.Builder().url("http://127.0.0.1:1/").build())
        call.setCallStat(stats.callStart("127.0.0.1", "/", NetworkType.DEFAULT)!!)
        val tracker = CallTrackHelper(stats)
        tracker.raceStart(call)
        tracker.raceQuicStart(call, 500)
        // For a failed QUIC race, the cause's class name is recorded, not only the outer
        // exception's.
        tracker.raceQuicResult(call, false, IOException("quic", IllegalStateException("handshake")))
        tracker.raceTcpStart(call)
        // A successful TCP race records tcp_cost and no exception name.
        tracker.raceTcpResult(call, true, null, null)
        // The last argument 1 is stored as tls_resume "1".
        tracker.secureConnectEnd(call, null, 1)
        // The stream failure sets the error message. The later callFailed with "x" does not
        // replace it, as the final assertion shows.
        ExceptionStub.httpStreamFailed(client, call, IOException("reset"))
        tracker.callFailed(call, IOException("x"))

        val stat = call.getCallStat()!!
        val quic = JSONObject(stat.extras["race_quic"]!!)
        assertEquals("java.lang.IllegalStateException", quic.getString("quic_ex_cause_name"))
        assertTrue(JSONObject(stat.extras["race_tcp"]!!).has("tcp_cost"))
        assertTrue(!JSONObject(stat.extras["race_tcp"]!!).has("tcp_ex_name"))
        assertEquals("1", stat.extras["tls_resume"])
        assertEquals("java.io.IOException:reset", stat.httpStat.errorMessage.toString())
    }

    @Test
    fun uncaughtSdkExceptionsAreReportedThenHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        // The default handler is process-wide, so it is saved here and restored in finally for the
        // tests that follow.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            // A helper built with sink comes first; the single event asserted below is recorded
            // through that sink.
            helper(HttpStatConfig(true, 100, sink))
            // Installs TrackException's handler on top of the collecting handler set just above.
            TrackException.initExceptionProcess(app, HttpStatHelper.APP_CODE)
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            val appCrash = RuntimeException("app").apply { stackTrace = arrayOf(StackTraceElement("my.App", "run", "App.kt", 1)) }
            // The two crashes differ only in their top frame: an app class versus a com.heytap
            // class.
            val sdkCrash = RuntimeException("sdk").apply { stackTrace = arrayOf(StackTraceElement("com.heytap.X", "run", "X.kt", 1)) }
            handler.uncaughtException(Thread.currentThread(), appCrash)
            handler.uncaughtException(Thread.currentThread(), sdkCrash)
            // Both crashes are handed on to the previous handler, in order. Only the sdk crash is
            // recorded as an event.
            assertEquals(listOf(appCrash, sdkCrash), handedOn)
            assertEquals("sdk", events.single().second["message"])
            assertEquals(TrackException.EVENT_EXCEPTION, events.single().first)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun traceSpansFollowTheSamplingRate() {
        // generateId returns a new id even for the same URL and method. createSpan returns null at
        // rate 0, a span keeping the same id object at 100, and a span when the rate is null.
        val factory = TraceRegistry.factory
        val id = factory.generateId("http://a/b", "GET", null)
        assertNotEquals(id, factory.generateId("http://a/b", "GET", null))
        assertNull(factory.createSpan(id, 0))
        assertSame(id, factory.createSpan(id, 100)!!.traceId)
        assertNotNull(factory.createSpan(id, null))
    }
}
