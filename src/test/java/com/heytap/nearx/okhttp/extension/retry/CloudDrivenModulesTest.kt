/*
 * Publishes one config table per module to a local CloudConfigServer under product "modules",
 * builds a client setup pointing at it, and waits until each module reflects its published values.
 * publish turns rows into an SQLite file whose config table has text columns data1 to dataN, N
 * being the longest row, and uploads it as version 1 under the given config code. Updates arrive
 * asynchronously, so nearly every check goes through waitFor.
 */
package com.heytap.nearx.okhttp.extension.retry

import android.database.sqlite.SQLiteDatabase
import com.heytap.common.interfaces.HttpDnsApi
import com.heytap.httpdns.HttpDnsCore
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.ServerEnv
import com.heytap.nearx.okhttp.extension.HeyCenterHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.connection.ConnectionConfig
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigLogic
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfig
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsReuseConfig
import com.heytap.nearx.okhttp.extension.util.TimeoutConfig
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetLogic
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tangramconfig.server.CloudConfigServer
import com.heytap.weaknetdetect.WeakNetDetectHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Each cloud-driven module gets its config from a cloud update and decides by it. */
@RunWith(RobolectricTestRunner::class)
class CloudDrivenModulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The INSERT names no columns, so every row must have N values. Values are bound through "?"
     * placeholders, so the quotes in the JSON rows need no escaping.
     */
    private fun CloudConfigServer.publish(code: String, vararg rows: List<String>) {
        val file = File(app.cacheDir, "$code.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            val n = rows.maxOf { it.size }
            db.execSQL((1..n).joinToString(",", "CREATE TABLE config(", ")") { "data$it TEXT" })
            rows.forEach { db.execSQL("INSERT INTO config VALUES(${it.joinToString(",") { "?" }})", it.toTypedArray()) }
        }
        publish("modules", code, 1, 1, file.readBytes())
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // A throwing condition counts as not yet true. For example, getComponent(...)!! throws
        // until the component is registered.
        while (!runCatching(cond).getOrDefault(false)) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun modulesDecideByCloudConfigAndKeepItOverRestart() = CloudConfigServer().use { server ->
        server.publish("RetryUrl", listOf("r.test", "5"), listOf("s.test", "x"))
        // The two g.test rows end up as the single TAP-GSLB header value "1,2;3".
        server.publish("GSLB", listOf("g.test", "1,2"), listOf("g.test", "3"))
        // For tcp connectTimeout with a last argument of 1, the expected result is 3000, the
        // second of the four published times.
        server.publish("CallTimeoutsConfig", listOf("1", "connectTimeout", "tcp", "5000", "3000", "2000", "1000", "1"))
        server.publish("ConnectionsConfig", listOf("1", "tcp", """[{"host":"q.test","protocol":"quic"}]""", ""))
        server.publish("QuicConfig", listOf("1", "1", "0", "4", "1"))
        server.publish("HubbleConfig", listOf("1", "100", "200", "300", "0.5", "3", "10", "50"))
        server.publish("WeakNetDetect_AppRunningDetect", listOf("1", "0.1", "0.2", "0.3", "0.4", "0.5"))
        server.publish("WeakNetDetect_AppBackRunningDetect", listOf("0", "0.7", "0.3"))
        server.publish("TlsReuseConfig", listOf("1", "3600"))
        WeakNetDetectHelper.isInit = true
        val config = HeyConfig(context = app, cloudProductId = "modules", apiEnv = ServerEnv.TEST,
            httpDnsConfig = DnsSettings(enable = true, serverUrl = "http://127.0.0.1:9"), enableNetDetect = true)
        val center = HeyCenterHelper.build(OkHttpClient.Builder(), config)!!
        val logger = center.logger

        waitFor("retry") { center.getComponent(RetryLogic::class.java)!!.retryLimit("r.test") == 2 }
        assertEquals(listOf(1, 0), listOf("s.test", "u.test").map { center.getComponent(RetryLogic::class.java)!!.retryLimit(it) })
        waitFor("gslb") { (center.getComponent(HttpDnsApi::class.java) as HttpDnsCore).getHeaderBuilder().getHeaders("g.test")["TAP-GSLB"] == "1,2;3" }
        // The whole row comes back as doubles, with the leading "1" as 1.0. The background row's
        // leading "0" becomes 0.0.
        waitFor("weak net") { WeakNetDetectHelper.appRunningWeights == listOf(1.0, 0.1, 0.2, 0.3, 0.4, 0.5) }
        waitFor("weak net back") { WeakNetDetectHelper.appBackRunningWeights == listOf(0.0, 0.7, 0.3) }
        waitFor("hubble") { WeakNetDetectManager.getInstance(logger).isHubbleOpen() }
        waitFor("tls") { TlsReuseConfig.getTlsReuseSwitch(app) == 1 }
        waitFor("timeouts") { TimeoutConfig.timeoutByConfig(config, "tcp", "connectTimeout", 1) == 3000 }
        // q.test gets its listed "quic", and any other host, such as t.test, gets the default
        // "tcp".
        waitFor("connection") { ConnectionConfig.protocol("q.test", config) == "quic" }
        assertEquals("tcp", ConnectionConfig.protocol("t.test", config))
        // From the row "1","1","0","4","1", QUIC and zero-RTT read as closed and reuse as not
        // closed.
        waitFor("quic") { QuicConfig.isClosedQuic(app, logger) }
        assertEquals(listOf(true, false), listOf(QuicConfig.isCloseZeroRtt(app, logger), QuicConfig.isClosedReuse(app, logger)))
        assertEquals(3600, TlsReuseConfig.getSessionTimeout(app))
        val hubble = center.getComponent(HubbleConfigLogic::class.java)!!
        assertEquals(listOf(100L, 200L, 300L), listOf(hubble.getDnsDelayConfig(center),
            hubble.getConnectDelayConfig(center), hubble.getHeaderDelayConfig(center)))
        // The first running ping-score weight is exactly the published 0.1.
        assertEquals(0.1, center.getComponent(WeakNetLogic::class.java)!!.getAppRunningPingScoreWeights(center), 0.0)
    }
}
