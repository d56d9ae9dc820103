package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.common.Logger
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.net.quic.QuicHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.connection.ConnectionConfigLogic
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfigLogic
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.MediaType
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.RequestBody
import com.heytap.nearx.taphttp.core.HeyCenter
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.BufferedSink
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Http3ExchangeTest {
    /**
     * TCP and UDP ports are separate, so the first test's QUIC server can take this same port
     * number.
     */
    private val tcp = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() = tcp.shutdown()

    /**
     * Runs one call and checks which protocol carried it and the full body text.
     */
    private fun fetch(client: OkHttpClient, request: Request.Builder, protocol: Protocol, body: String) {
        val response = client.newCall(request.build()).execute()
        assertEquals(protocol, response.protocol())
        assertEquals(body, String(response.body!!.bytes()))
    }

    private fun get(host: String, path: String, port: Int = tcp.port) = Request.Builder().url("http://$host:$port$path").ip("127.0.0.1")

    @Test
    fun learnsHttp3FromAltSvcFallsBackToTcpAndClears() {
        val lookups = mutableListOf<String>()
        // The 1 s connect timeout limits how long the QUIC attempt can take when no QUIC server
        // answers. The listener logs each lookup's name and result.
        val client = OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS)
            .eventListenerFactory {
                object : EventListener() {
                    override fun dnsStart(call: Call, domainName: String) { lookups += domainName }
                    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) { lookups += "$inetAddressList" }
                }
            }.build()
        // alt-svc offers h3 on the same port the TCP server uses.
        val altSvc = "h3=\":${tcp.port}\""
        tcp.enqueue(MockResponse().setBody("tcp1").addHeader("alt-svc", altSvc))
        tcp.enqueue(MockResponse().setBody("tcp2").addHeader("alt-svc", altSvc))
        tcp.enqueue(MockResponse().setBody("tcp3"))
        // No allowance before any response. The first answer's alt-svc header adds it.
        assertFalse(Http3Upgrade.supportHttp3("h3.test"))
        fetch(client, get("h3.test", "/"), Protocol.HTTP_1_1, "tcp1")
        assertTrue(Http3Upgrade.supportHttp3("h3.test"))
        // allowed, but no QUIC server answers: the connect fails and the call goes over TCP
        fetch(client, get("h3.test", "/"), Protocol.HTTP_1_1, "tcp2")
        // Binds UDP on the TCP server's port number, matching the port given in alt-svc.
        H3Server(tcp.port, "h3.test").use { h3 ->
            QuicHelper.trustedCertificates = arrayOf(h3.cert.cert())
            lookups.clear()
            fetch(client, get("h3.test", "/a"), Protocol.HTTP_3, "h3 GET /a")
            // One lookup for the HTTP/3 call, resolved to the pinned address.
            assertEquals(listOf("h3.test", "[/127.0.0.1]"), lookups)
            val body = object : RequestBody() {
                override fun contentType(): MediaType? = null
                override fun writeTo(sink: BufferedSink) { sink.writeUtf8("payload") }
            }
            fetch(client, get("h3.test", "/b").post(body), Protocol.HTTP_3, "h3 POST /b")
            // The POST body reached the server over the HTTP/3 stream.
            assertEquals("payload", h3.bodies.poll())
        }
        // the QUIC server is gone: TCP again, and its answer without alt-svc clears the host
        fetch(client, get("h3.test", "/"), Protocol.HTTP_1_1, "tcp3")
        assertFalse(Http3Upgrade.supportHttp3("h3.test"))
        // Only the three queued TCP answers were used. The two HTTP/3 calls never reached TCP.
        assertEquals(3, tcp.requestCount)
    }

    @Test
    fun bodyChunksArriveAsSentAndAFailedStreamLeavesTheOthersOnItsConnection() {
        val context = RuntimeEnvironment.getApplication()
        // QUIC config with QUIC and reuse switched on and at most two concurrent streams. It is
        // stored before QuicConfigLogic is registered and the client is built.
        val quic = JSONObject().put("enable", 1).put("is_closed_quic", 0).put("is_closed_reuse", 0).put("max_concurrent_streams", 2).put("is_close_0rtt", 0)
        SharedPreferencesUtil.putString(context, "quicConfig", "quicConfig", quic.toString())
        HeyCenter.addService(QuicConfigLogic::class.java, QuicConfigLogic())
        val client = OkHttpClient.Builder().heyCenter(HeyCenter(context, Logger()), HeyConfig(context)).readTimeout(5, TimeUnit.SECONDS).build()
        H3Server(0, "streams.test").use { h3 ->
            QuicHelper.trustedCertificates = arrayOf(h3.cert.cert())
            // The host is allowed directly, so no alt-svc answer is needed.
            Http3Upgrade.addAllowEntry("streams.test")
            // /slow sends part1 and then part2 1 s later, so the test can act while this stream is
            // still open.
            val slow = client.newCall(get("streams.test", "/slow", h3.port).build()).execute()
            assertEquals(Protocol.HTTP_3, slow.protocol())
            val source = slow.body!!.source()
            val first = Buffer()
            // Reads only what has arrived, part1, without waiting for the rest of the body.
            source.read(first, 8192)
            assertEquals("part1", first.readUtf8())
            // the second stream on the connection fails; the first one still gets the rest of its body
            assertTrue(runCatching { client.newCall(get("streams.test", "/reset", h3.port).build()).execute() }.isFailure)
            // Blocks until the end of the stream. The 5 s read timeout covers the 1 s delay of
            // part2.
            assertEquals("part2", source.readUtf8())
        }
    }

    @Test
    fun raceTakesWhicheverAnswersFirst() {
        val context = RuntimeEnvironment.getApplication()
        // Connection config that selects the muti_race protocol. It is stored before
        // ConnectionConfigLogic is registered and the client is built.
        val entity = JSONObject().put("enable", 1).put("protocol", "muti_race").put("specify_hosts", "").put("ipconnect_times_json", "")
        SharedPreferencesUtil.putString(context, "connectionConfig", "connectionConfig", entity.toString())
        HeyCenter.addService(ConnectionConfigLogic::class.java, ConnectionConfigLogic())
        // No HeyCenter is passed here, so the config reaches the client only through HeyConfig.
        val client = OkHttpClient.Builder().heyCenter(null, HeyConfig(context)).connectTimeout(5, TimeUnit.SECONDS).build()
        Http3Upgrade.addAllowEntry("race.test")
        // no QUIC server: TCP answers once the race delay is over, long before the QUIC connect times out
        tcp.enqueue(MockResponse().setBody("tcp").addHeader("alt-svc", "h3"))
        val start = System.nanoTime()
        fetch(client, get("race.test", "/"), Protocol.HTTP_1_1, "tcp")
        // Under 3 s, which is below the 5 s connect timeout, so the call did not wait for the QUIC
        // connect to fail.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3))
        // nothing listens on TCP: QUIC wins
        H3Server(0, "race.test").use { h3 ->
            QuicHelper.trustedCertificates = arrayOf(h3.cert.cert())
            // The expected body is H3Server's reply format, which shows the answer came over QUIC.
            fetch(client, get("race.test", "/r", h3.port), Protocol.HTTP_3, "h3 GET /r")
        }
    }
}
