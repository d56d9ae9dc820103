package com.heytap.nearx.okhttp3

import com.heytap.common.a.RequestAttachInfo
import com.heytap.common.a.TriState
import com.heytap.nearx.okhttp.extension.request.OKHttpRequestHandler
import com.heytap.nearx.tangramconfig.http.HttpRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.BufferedSink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class OkHttpClientTest {
    /**
     * Started at construction so server.url works in every test. tearDown shuts it down.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val events = mutableListOf<String>()
    private val listener = object : EventListener() {
        override fun callStart(call: Call) { events += "callStart" }
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { events += "connectStart" }
        override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
            events += "connectFailed"
        }
        override fun connectionAcquired(call: Call, connection: Connection) { events += "connectionAcquired" }
        override fun requestHeadersStart(call: Call) { events += "requestHeadersStart" }
        override fun responseHeadersEnd(call: Call, response: Response) { events += "responseHeadersEnd" }
        override fun responseBodyEnd(call: Call, byteCount: Long) { events += "responseBodyEnd" }
        override fun callEnd(call: Call) { events += "callEnd" }
        override fun callFailed(call: Call, ioe: IOException) { events += "callFailed" }
    }
    /**
     * The factory returns the same listener for every call, so the events of all calls in one test
     * collect in order.
     */
    private val builder = OkHttpClient.Builder().eventListenerFactory { listener }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a GET for the mock server path, lets the caller change the request's
     * RequestAttachInfo tag, then runs the call synchronously. The tag is expected on every built
     * request, and !! fails otherwise.
     */
    private fun get(path: String, client: OkHttpClient = builder.build(), attach: RequestAttachInfo.() -> Unit = {}): Response {
        val request = Request.Builder().url(server.url(path).toString()).build()
        request.tag(RequestAttachInfo::class.java)!!.attach()
        return client.newCall(request).execute()
    }

    @Test
    fun getAndPostRunThroughInterceptorsWithEventsInOrder() {
        val seen = mutableListOf<String>()
        // Records the method and path of each request before passing it on unchanged.
        val client = builder.addInterceptor { seen += it.request().method + " " + it.request().url.encodedPath; it.proceed(it.request()) }.build()
        server.enqueue(MockResponse().setBody("got"))
        server.enqueue(MockResponse().setBody("posted"))
        assertEquals("got", get("/g", client).body!!.string())
        // Only the overridden callbacks are recorded. For the first call, the expected sequence
        // covers a new connection from call start to call end.
        assertEquals(
            listOf("callStart", "connectStart", "connectionAcquired", "requestHeadersStart", "responseHeadersEnd", "responseBodyEnd", "callEnd"),
            events
        )
        val body = object : RequestBody() {
            override fun contentType() = MediaType.parse("text/plain")
            override fun writeTo(sink: BufferedSink) { sink.writeUtf8("hello") }
        }
        val post = Request.Builder().url(server.url("/p").toString()).post(body).build()
        assertEquals("posted", client.newCall(post).execute().body!!.string())
        // The first takeRequest returns the GET. The second returns the POST, whose body must be
        // the text written by writeTo.
        server.takeRequest()
        assertEquals("hello", server.takeRequest().body.readUtf8())
        assertEquals(listOf("GET /g", "POST /p"), seen)
    }

    @Test
    fun redirectFollowsTheRequestsAttachInfoOverTheClient() {
        // Client-level redirects are off. Two 302s are queued because the second call also gets
        // one before following it.
        val client = builder.followRedirects(false).build()
        repeat(2) { server.enqueue(MockResponse().setResponseCode(302).addHeader("Location", "/to")) }
        server.enqueue(MockResponse().setBody("there"))
        assertEquals(302, get("/from", client).code)
        // TRUE in the attach info overrides the client setting for this call only, so its 302 is
        // followed to /to.
        assertEquals("there", get("/from", client) { followRedirects = TriState.TRUE }.body!!.string())
        // Three requests reached the server: /from, /from again, then /to.
        assertEquals("/to", server.run { takeRequest(); takeRequest(); takeRequest() }.path)
    }

    @Test
    fun server389RetriesOnceOnAFreshConnectionAnd399GoesToTheRetryIp() {
        // /a gets 389 and then 200. /b gets 389 twice.
        listOf(389, 200, 389, 389).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        assertEquals(200, get("/a").code)
        // The retry has sequence number 0, so it was the first request on a new connection.
        assertEquals(0, server.run { takeRequest(); takeRequest() }.sequenceNumber)
        // The retry's own 389 is not retried again and is returned as it is.
        assertEquals(389, get("/b").code)
        server.takeRequest(); server.takeRequest()

        // an IP-literal URL goes to the retry IP, on the same port
        val retryServer = MockWebServer().apply { enqueue(MockResponse().setBody("retried")); start(InetAddress.getByName("127.0.0.2"), server.port) }
        server.enqueue(MockResponse().setResponseCode(399).addHeader("TAP-RETRY-IP", "127.0.0.2"))
        // A 399 with TAP-RETRY-IP sends the call to that address, so the body comes from the
        // second server.
        assertEquals("retried", builder.build().newCall(Request.Builder().url("http://127.0.0.1:${server.port}/c").build()).execute().body!!.string())
        val retry = retryServer.takeRequest()
        retryServer.shutdown()
        // The retried request carries the first address as Last-Ip, the retry address it was sent
        // to, and MAX-RETRY set to TRUE.
        assertEquals(listOf("127.0.0.1", "127.0.0.2", "TRUE"), listOf("Last-Ip", "TAP-RETRY-IP", "MAX-RETRY").map { retry.getHeader(it) })
    }

    @Test
    fun connectFailureIsThrownWhenNoRouteIsLeft() {
        // Binds an ephemeral port and closes it at once, leaving a port with no listener, so the
        // connect is refused.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val failure = runCatching { builder.build().newCall(Request.Builder().url("http://127.0.0.1:$port/").build()).execute() }
        assertTrue(failure.exceptionOrNull() is ConnectException)
        // With only one route, a refused connect ends in connectFailed and then callFailed, with
        // no connectionAcquired.
        assertEquals(listOf("callStart", "connectStart", "connectFailed", "callFailed"), events)
    }

    @Test
    fun exchangeFailureOnANewConnectionIsNotRetriedOnTheSameRoute() {
        // Both queued answers drop the socket after reading the request. Only one request arrives,
        // so the failed call was not sent a second time.
        repeat(2) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)) }
        assertTrue(runCatching { get("/x") }.isFailure)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun requestHandlerReturnsCodeHeadersBodyAndTargetIp() {
        server.enqueue(MockResponse().setResponseCode(201).addHeader("X-A", "1").setBody("dns"))
        // The Host header set here is expected to reach the server in place of the URL's host.
        val info = HttpRequest.Builder().url(server.url("/d").toString()).addParam("q", "1").addHeader("Host", "dns.test").build()
        // The handler is built with null. It returns the response code, the X-A header and the
        // body bytes, and it stores the connected IP into the request's extras under
        // RSP_TARGET_IP.
        val response = OKHttpRequestHandler(null).doRequest(info)
        assertEquals(listOf(201, "1", "dns"), listOf(response.code(), response.headers()["X-A"], String(response.body()!!)))
        assertEquals("127.0.0.1", info.extras()[OKHttpRequestHandler.RSP_TARGET_IP])
        assertEquals("dns.test", server.takeRequest().getHeader("Host"))
    }
}
