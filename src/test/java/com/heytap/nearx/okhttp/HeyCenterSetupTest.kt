/*
 * Runs an app's whole setup under Robolectric and then one call through the resulting client.
 * HeyCenterHelper.build wires the SDK into an OkHttpClient.Builder; the test sends a request to a
 * local MockWebServer and checks the request that arrived there, the statistics event and the
 * trace span. Statistics maps and spans are put into blocking queues by SDK callbacks that can
 * fire after the call returns, so the test polls them with timeouts. The gateway check interval is
 * a static field on CloudConfigCtrl; one test changes it by reflection, and it is restored after
 * every test.
 */
package com.heytap.nearx.okhttp

import android.content.Context
import android.os.Looper
import com.heytap.common.a.RequestAttachInfo
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.ServerEnv
import com.heytap.nearx.okhttp.extension.HeyCenterHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.nearx.taphttp.statitics.TrackException
import com.heytap.trace.AppTraceConfig
import com.heytap.trace.TraceLevel
import com.heytap.trace.TraceSpan
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** An app's setup through HeyCenterHelper.build, then a call through the client that builder makes. */
@RunWith(RobolectricTestRunner::class)
class HeyCenterSetupTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val stats = LinkedBlockingQueue<Map<String, String>>()
    private val spans = LinkedBlockingQueue<TraceSpan>()
    private val sink = object : StatisticCallback {
        override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
            // Only event id 10001 is queued, so other events the SDK records never reach the queue
            // that the assertions poll.
            if (eventId == "10001") stats += map
        }
    }

    private val gatewayInterval = CloudConfigCtrl::class.java.getDeclaredField("gatewayCheckInterval").apply { isAccessible = true }
    private val gatewayDefault = gatewayInterval.getInt(null)

    /**
     * Polls cond every 20 ms for up to 10 s and fails with what's text on timeout. Between polls
     * it idles the Robolectric main looper, so work the SDK posts to the main thread gets to run
     * while the test waits.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @After
    fun restoreGatewayInterval() = gatewayInterval.setInt(null, gatewayDefault)

    @Test
    fun appSetupRunsCallsThroughHttpDnsStatisticsAndTrace() {
        val example = SetupExample.start(app)
        // use closes the DNS and cloud servers when the block ends, including when an assertion
        // throws.
        example.use {
            val origin = MockWebServer()
            // The response advertises config version 99 for the product. The wait further down
            // expects this header to trigger a fresh cloud check.
            origin.enqueue(MockResponse().setBody("ok").addHeader("TAP-APP-CONF-VER", "${SetupExample.PRODUCT_ID}:99"))
            // Port 0 lets the system pick a free port; later URLs read it back from origin.port.
            origin.start(InetAddress.getByName("127.0.0.1"), 0)
            val config = it.config(sink, AppTraceConfig(true, uploader = { s -> spans += s }))
            val builder = OkHttpClient.Builder()
            val center = HeyCenterHelper.build(builder, config)!!
            // build finishes its setup asynchronously. The test waits until at least two
            // request-header interceptors are registered and the cloud server has seen a
            // checkUpdate, and only then builds the client.
            waitFor("cloud config joined and checked") { center.reqHeaderInterceptors.size >= 2 && it.cloudChecks() > 0 }
            val client = builder.build()
            // Publishes version 1 with a sample ratio of 0. The second call at the end expects the
            // cached setting to read this ratio once it arrives.
            it.publishTraceSetting(1, 0, 1)
            // the gateway header is heeded 90 s after the last check: no waiting here
            gatewayInterval.setInt(null, 0)
            // Baseline for the wait that checks for a new cloud check after the response header.
            val checksBefore = it.cloudChecks()

            val request = Request.Builder().url("http://${SetupExample.HOST}:${origin.port}/a/b?q=1").build()
            // The request's RequestAttachInfo tag sets the trace level per call, before execute.
            request.tag(RequestAttachInfo::class.java)!!.traceLevel = TraceLevel.URI
            client.newCall(request).execute().use { r -> assertEquals("ok", r.body()!!.string()) }

            // takeRequest returns null after 5 s, and the !! then fails the test.
            val sent = origin.takeRequest(5, TimeUnit.SECONDS)!!
            // Only the product prefix is checked, not which version the client sent.
            assertTrue(sent.getHeader("TAP-APP-CONF-VER")!!.startsWith("${SetupExample.PRODUCT_ID}:"))
            assertNotNull(sent.getHeader("GSLB-OKHTTP"))
            assertNotNull(sent.getHeader("Route-Data"))
            // At least one /dns query proves the host went through the HTTP-DNS server rather than
            // the system resolver.
            assertTrue(it.dnsQueries() > 0)

            val stat = stats.poll(5, TimeUnit.SECONDS)!!
            assertEquals("127.0.0.1", stat["target_ip"])
            assertEquals("200", stat["code"])
            assertEquals("true", stat["success"])
            assertTrue(stat["dns_time"]!!.isNotEmpty() && stat["header_time"]!!.isNotEmpty())

            // The span carries the URL without its query and the same traceId that was sent as a
            // request header.
            val span = spans.poll(5, TimeUnit.SECONDS)!!
            assertEquals("http://${SetupExample.HOST}:${origin.port}/a/b", span.getUrl())
            assertEquals("200", span.result)
            assertEquals(span.traceId, sent.getHeader("traceId"))

            waitFor("cloud check after TAP-APP-CONF-VER") { it.cloudChecks() > checksBefore }
            // The sampling rate becomes 0 only once the setting published earlier has been fetched
            // and cached for PRODUCT_ID.
            waitFor("cloud trace setting") { TraceSettingCache.get(SetupExample.PRODUCT_ID, null).samplingRate() == 0 }
            origin.enqueue(MockResponse().setBody("ok"))
            client.newCall(Request.Builder().url(request.url()).build()).execute().close()
            // With sampling at 0, the second call must produce no span within 1 s.
            assertNull(spans.poll(1, TimeUnit.SECONDS))
            origin.shutdown()
        }
    }

    @Test
    fun buildChecksItsInputsAndSetsUpWithoutCloud() {
        // A null config makes build return null instead of throwing.
        assertNull(HeyCenterHelper.build(OkHttpClient.Builder(), null))
        // A default-constructed HeyConfig is rejected with IllegalArgumentException.
        val failed = runCatching { HeyCenterHelper.build(OkHttpClient.Builder(), HeyConfig()) }.exceptionOrNull()
        assertTrue(failed is IllegalArgumentException)

        val builder = OkHttpClient.Builder()
        // No cloudProductId is given, so this setup runs without cloud config while DNS,
        // statistics, tracing, IPv6 and the collector are all switched on.
        val config = HeyConfig(
            context = app, apiEnv = ServerEnv.TEST, iPv6Config = IPv6Config(true),
            statConfig = HttpStatConfig(true, 100, sink), appTraceConfig = AppTraceConfig(true),
            httpDnsConfig = DnsSettings(enable = true, serverUrl = "http://127.0.0.1:9"), enableCollector = true
        )
        val center = HeyCenterHelper.build(builder, config)!!
        // The end of the asynchronous setup is detected by the default uncaught-exception handler
        // becoming a class nested in TrackException.
        waitFor("async setup ran to its end") { Thread.getDefaultUncaughtExceptionHandler()?.javaClass?.enclosingClass == TrackException::class.java }
        assertEquals(1, builder.interceptors().count { it is AppTraceInterceptor })
        // A second build on the same builder must not add a second AppTraceInterceptor.
        HeyCenterHelper.build(builder, config)
        assertEquals(1, builder.interceptors().count { it is AppTraceInterceptor })
        // Enabling httpDnsConfig registers an HttpDnsApi component on the center.
        assertNotNull(center.getComponent(com.heytap.common.interfaces.HttpDnsApi::class.java))
    }
}
