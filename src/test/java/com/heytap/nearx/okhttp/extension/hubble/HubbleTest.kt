/*
 * Tests weak-network detection, driven by HubbleConfigLogic thresholds, and the per-route counters
 * kept in HubbleDao's database. Reports are captured through a log hook on the center's logger:
 * only messages containing "weak network" are kept, trimmed to the text after the first ", ".
 * restartWith writes a config entity to shared preferences and attaches a new logic to the shared
 * manager, so the thresholds are read as after a restart. The second test runs real calls and
 * polls the database, since rows may be written after the calls return.
 */
package com.heytap.nearx.okhttp.extension.hubble

import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.bean.LookupResult
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.okhttp.extension.HeyCenterHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigEntity
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigLogic
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.weaknetdetect.WeakNetDetectHelper
import com.heytap.weaknetdetect.httpCall.HttpCall
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class HubbleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val reports = mutableListOf<String>()
    private val center = HeyCenter(app, Logger(LogLevel.LEVEL_WARNING).apply {
        setLogHook(object : Logger.LogHook {
            override fun doLog(level: LogLevel, tag: String, msg: String, t: Throwable?) {
                if ("weak network" in msg) reports += msg.substringAfter(", ")
            }
        })
    })
    /**
     * The manager is obtained by logger and shared by both tests. Each attach replaces what it
     * decides by.
     */
    private val manager = WeakNetDetectManager.getInstance(center.logger)

    private fun restartWith(entity: HubbleConfigEntity) = HubbleConfigLogic().also {
        SharedPreferencesUtil.putString(app, "HubbleConfig", "HubbleConfig", entity.toString())
        manager.attach(center, it)
    }

    @Test
    fun keptThresholdsDriveWeakNetDetection() {
        // DNS delay 100 is used as given. The -5 connect delay and 0 header delay come back as 745
        // and 728.
        val logic = restartWith(HubbleConfigEntity(1, 100, -5, 0, 0.5f, 2))
        assertEquals(listOf(100L, 745L, 728L), listOf(logic.getDnsDelayConfig(center),
            logic.getConnectDelayConfig(center), logic.getHeaderDelayConfig(center)))
        assertTrue(manager.isHubbleOpen())
        manager.checkDnsTimeDelay(40, 1)
        manager.checkDnsTimeDelay(50, 2)
        manager.checkConnectTimeDelay(800, 2)
        // DNS samples of 40 and 50 ms and a connect delay of 800 ms produce no report.
        assertEquals(emptyList<String>(), reports)
        manager.checkDnsTimeDelay(60, 3)
        manager.checkDnsTimeDelay(70, 4)
        // The reported 130 ms is 60 + 70, the sum of the last two DNS samples.
        assertEquals(listOf("dns delay 130 ms"), reports)

        // With the switch field 0, hubble is closed, and a 900 ms DNS delay adds no report.
        restartWith(HubbleConfigEntity(0, 1))
        manager.checkDnsTimeDelay(900, 5)
        assertFalse(manager.isHubbleOpen())
        assertEquals(1, reports.size)
    }

    @Test
    fun callsFeedRouteStatsAndWeakNetDiagnosis() {
        val origin = MockWebServer().apply {
            // "Connection: close" forces a new connection for each call, so the connect counters
            // below reach 2.
            repeat(2) { enqueue(MockResponse().setBody("ok").addHeader("Connection", "close")) }
            start(InetAddress.getLoopbackAddress(), 0)
        }
        val builder = OkHttpClient.Builder()
        val callCenter = HeyCenterHelper.build(builder, HeyConfig(context = app, statConfig = HttpStatConfig(true)))!!
        // The config is written before attach, so the attached logic reads hubble as enabled.
        SharedPreferencesUtil.putString(app, "HubbleConfig", "HubbleConfig", HubbleConfigEntity(1).toString())
        manager.attach(callCenter, HubbleConfigLogic())
        WeakNetDetectHelper.isInit = true
        val client = builder.build()
        repeat(2) { client.newCall(Request.Builder().url(origin.url("/").toString()).build()).execute().body()!!.string() }
        origin.shutdown()

        // lastCall holds the diagnosis of the most recent call through the client.
        val call = HttpCall.lastCall!!
        assertTrue(call.callSuccess && call.dnsSuccess && call.connectSuccess)
        val columns = arrayOf("call_cnt", "call_suc_cnt", "connect_cnt", "connect_suc_cnt", "dest_ip")
        // Re-reads the first matching row up to 100 times, sleeping 20 ms only while it differs,
        // then asserts the last read. After a match, the remaining rounds re-read without
        // sleeping.
        fun assertRow(expected: List<String>, where: String, vararg columns: String) {
            var row = emptyList<String>()
            repeat(100) {
                HubbleDao.getDataBase(callCenter.logger)!!.readableDatabase.query(HubbleDao.TABLE, columns, where, null, null, null, null).use {
                    if (it.moveToFirst()) row = columns.indices.map { i -> it.getString(i) }
                }
                if (row != expected) Thread.sleep(20)
            }
            assertEquals(expected, row)
        }
        assertRow(listOf("2", "2", "2", "2", "127.0.0.1"), "dest_ip='127.0.0.1'", *columns)

        // a lookup that finds nothing is a DNS failure in the host's row
        callCenter.addLookupInterceptors(object : LookupInterceptor {
            // An empty LookupResult makes the host resolve to nothing.
            override fun intercept(chain: LookupInterceptor.Chain) = LookupResult.Builder().build()
        })
        assertTrue(runCatching { client.newCall(Request.Builder().url("http://none.test/").build()).execute() }.isFailure)
        // The failed lookup is counted as one DNS attempt and one DNS failure in none.test's row.
        assertRow(listOf("1", "1"), "host='none.test'", "dns_cnt", "dns_fail_cnt")
    }
}
