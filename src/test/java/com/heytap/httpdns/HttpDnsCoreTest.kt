/*
 * Runs HttpDnsCore against a local HTTP DNS server that knows one host, app.test. It checks that
 * this white-listed host resolves through the server, is cached, and survives a restart through
 * storage, while other hosts use local DNS. It also checks that a failed connect drops an IP, that
 * white-list and IP changes reach registered listeners, and that a GSLB response header is echoed
 * on the next request. A final check shows that an IP literal falls back to local lookup when
 * all-net DNS is on.
 */
package com.heytap.httpdns

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.interfaces.DnsChangeListener
import com.heytap.common.interfaces.HttpDnsApi
import com.heytap.common.interfaces.IDeviceInfo
import com.heytap.common.manager.DeviceInfo
import com.heytap.common.request.IRequestHandler
import com.heytap.httpdns.allnet.AllNetConfig
import com.heytap.httpdns.allnet.AllNetHttpDns
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.ServerEnv
import com.heytap.httpdns.server.HttpDnsServer
import com.heytap.nearx.okhttp.extension.DnsStub
import com.heytap.nearx.okhttp.extension.HeyCenterHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.request.OKHttpRequestHandler
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpDnsCoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The third address carries a different carrier, and the expected results below leave it out;
     * the set name comes back as the TAP-SET request header.
     */
    private val server = HttpDnsServer().apply {
        addresses["app.test"] = listOf(
            HttpDnsServer.Address("127.0.0.2", 60), HttpDnsServer.Address("127.0.0.3", 60),
            HttpDnsServer.Address("127.0.0.4", 60, carrier = "other carrier")
        )
        sets["app.test"] = "unit1"
    }
    private val local = InetAddress.getByName("127.0.0.9")

    @After
    fun stop() = server.close()

    /**
     * Each call builds a fresh HeyCenter and core on the same "core" preferences and database, so
     * a second call sees what the first one persisted. The request handler goes into HeyCenter's
     * static service registry.
     */
    private fun start(): Pair<HeyCenter, HttpDnsCore> {
        val logger = Logger()
        val prefs = context.getSharedPreferences("core", 0)
        val center = HeyCenter(context, logger)
        center.regComponent(IDeviceInfo::class.java, DeviceInfo(context, logger, "", false, prefs))
        HeyCenter.addService(IRequestHandler::class.java, OKHttpRequestHandler(null))
        val settings = DnsSettings(enable = true, serverUrl = server.url)
        val core = HttpDnsCore(
            center, HttpDnsConfig(ServerEnv.TEST, "CN"), settings, AllNetConfig(),
            HttpDnsDao.create(context, logger, "", "_1"), prefs, null, null
        )
        return center to core
    }

    /**
     * The lambda passed to lookup yields an empty list, and only the IP strings of the result are
     * compared.
     */
    private fun HeyCenter.ips(host: String) =
        lookup(host, 443, false, "https://$host/") { emptyList() }.orEmpty().map { it.ip }

    @Test
    fun whiteListedHostResolvesThroughServerCachedPersistedAndLocalOtherwise() {
        val stub = DnsStub(start().first, Dns { mutableListOf(local) })

        assertEquals(listOf("127.0.0.2", "127.0.0.3").map(InetAddress::getByName), stub.lookup("app.test"))
        assertEquals(DnsType.TYPE_HTTP.value(), stub.dnsLookupType())
        stub.lookup("app.test")
        // Exactly one query for app.test shows that the second lookup was answered from cache.
        assertEquals(1, server.requests.count { it.startsWith("/dns?") && "host=app.test" in it })
        assertEquals(listOf(local), stub.lookup("other.test"))
        assertEquals(DnsType.TYPE_LOCAL.value(), stub.dnsLookupType())

        // With the server closed, the second core can answer only from what the first one stored.
        server.close()
        val (center, core) = start()
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), center.ips("app.test"))
        assertEquals("unit1", core.buildRequestHeaders("https://app.test/")["TAP-SET"])
    }

    @Test
    fun connectFailureMovesToNextIpAndChangesAreDispatched() {
        val changes = mutableListOf<String>()
        val listener = object : DnsChangeListener {
            override fun notifyIPListChange(domain: String, iStatArray: List<String>) {
                changes += "$domain=$iStatArray"
            }

            override fun notifyWhiteListChange(whiteListChangeArray: List<String>) {
                changes += "white=$whiteListChangeArray"
            }
        }
        DnsChangeDispatcher.addListener(listener)
        val (center, core) = start()
        center.ips("app.test")
        // The host joins the white list before its IP list is announced.
        assertEquals(listOf("white=[app.test]", "app.test=[127.0.0.2, 127.0.0.3]"), changes)

        core.reportConnectResult("app.test", null, "127.0.0.2", false, "refused")
        assertEquals(listOf("127.0.0.3"), center.ips("app.test"))
    }

    @Test
    fun gslbResponseHeaderIsSentBackWithTheNextRequest() {
        val center = start().first
        // A TAP-GSLB value seen on a response from one path of the host is added to a request for
        // another path of the same host.
        center.rspHeaderInterceptors.forEach { h ->
            h.handleRspHeader("https://app.test/a") { if (it == "TAP-GSLB") "1,2;3" else null }
        }
        val headers = center.reqHeaderInterceptors.map { it.addRequestHeader("https://app.test/b") }
        assertEquals("1,2;3", headers.firstNotNullOf { it["TAP-GSLB"] })
    }

    @Test
    fun ipLiteralFallsBackToLocalDnsWhenAllNetDnsIsOn() {
        val center = HeyCenterHelper.build(OkHttpClient.Builder(), HeyConfig(context = context, extDnsConf = AllNetConfig(true)))!!
        val core = center.getComponent(HttpDnsApi::class.java)!!
        assertEquals(listOf(DnsType.TYPE_LOCAL.value(), AllNetHttpDns.getDnsType()), listOf("127.0.0.1", "name.test").map(core::getFallbackMode))
    }
}
