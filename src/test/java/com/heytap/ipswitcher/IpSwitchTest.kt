/*
 * Publishes an IPv6 strategy table through a local cloud config server and builds a HeyCenter with
 * IPv6 on. It then checks that lookups reorder or filter addresses per host. It also checks that
 * repeated connection failures push an address behind the others.
 */
package com.heytap.ipswitcher

import android.database.sqlite.SQLiteDatabase
import com.heytap.common.EventType
import com.heytap.common.event.EventSource
import com.heytap.httpdns.env.ServerEnv
import com.heytap.nearx.okhttp.extension.HeyCenterHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tangramconfig.server.CloudConfigServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IpSwitchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val v4 = InetAddress.getByAddress("a.test", byteArrayOf(10, 0, 0, 1))
    private val v4b = InetAddress.getByName("10.0.0.2")
    private val v6 = InetAddress.getByName("::1")

    @Test
    fun cloudStrategyOrdersAndFiltersAndConnectFailureLowersWeight() = CloudConfigServer().use { server ->
        val db = File(app.cacheDir, "ipv6.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(db, null).use {
            it.execSQL("CREATE TABLE config(data1 TEXT, data2 TEXT)")
            it.execSQL("INSERT INTO config VALUES('v6.test','ipv6_first'),('v4.test','ipv4'),('v6only.test','ipv6')")
        }
        server.publish("ipv6", "IpSwitcherConfig", 1, 1, db.readBytes())
        val center = HeyCenterHelper.build(
            OkHttpClient.Builder(),
            HeyConfig(context = app, cloudProductId = "ipv6", apiEnv = ServerEnv.TEST, iPv6Config = IPv6Config(true))
        )!!
        // Each list becomes one IpInfo and the results are flattened, so the expected lists show
        // both the order and the filtering.
        fun lookup(host: String, vararg infos: List<InetAddress>) = center.lookup(host, 443, false, "") { h ->
            infos.map { IpInfo(h, 0, ip = it[0].hostAddress!!, inetAddressList = CopyOnWriteArrayList(it)) }
        }!!.flatMap { it.inetAddressList!! }

        // The strategy arrives from the cloud server after startup, so the loop polls every 50 ms
        // for up to 15 seconds until v6.test lists the IPv6 address first.
        val end = System.currentTimeMillis() + 15_000
        while (lookup("v6.test", listOf(v4, v6)) != listOf(v6, v4)) {
            assertTrue("no strategy from the cloud", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
        assertEquals(listOf(v4), lookup("v4.test", listOf(v4, v6)))
        assertEquals(listOf(v4, v6), lookup("other.test", listOf(v4, v6)))
        // A host whose row says ipv6 gets nothing back when given only an IPv4 address; a host
        // with no row keeps the order it was given.
        assertEquals(emptyList<InetAddress>(), lookup("v6only.test", listOf(v4)))

        val source = object : EventSource {
            override fun <T> tag(type: Class<out T>): T? = null
        }
        repeat(5) { center.dispatcher()!!.dispatch(EventType.CONNECTION_FAILED, source, InetSocketAddress(v4, 443)) }
        repeat(5) { assertEquals(listOf(v4b, v4), lookup("other.test", listOf(v4), listOf(v4b))) }
    }
}
