/*
 * Checks TLS session resumption on the client as the reuse config entity sets it. A keytool-made
 * EC key store backs an HTTPS mock server on 127.0.0.1. Each setting gets its own client, built
 * through HeyCenterHelper with a statistics sink, and the two calls made under it are compared by
 * the tls_resume value of their HTTP events. While the checks run, the key store is also the JVM's
 * default trust store, and the finally block resets the config, the trust properties and the
 * server.
 */
package com.heytap.nearx.okhttp.extension.tlsreuse

import android.content.Context
import com.heytap.nearx.okhttp.extension.HeyCenterHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The client's TLS session reuse as the cloud sets it, seen in the statistics' tls_resume. */
@RunWith(RobolectricTestRunner::class)
class TlsSessionReuseTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun cloudSwitchAndTimeoutDecideWhetherTheNextHandshakeResumes() {
        val ks = File(tmp.root, "ks.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
            "-alias", "k", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", ks.path, "-storepass", "secret", "-validity", "2")
            .start().waitFor()
        val pw = "secret".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, pw) } }
        // Server side only: the key managers come from the store, and no trust managers or random
        // source are given.
        val serverContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(store, pw) }.keyManagers, null, null)
        }
        val server = MockWebServer().apply {
            protocols = listOf(okhttp3.Protocol.HTTP_1_1) // a connection per call: HTTP/2 would keep it
            useHttps(serverContext.socketFactory, false)
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        // The callback can deliver after execute returns, so each call waits on this queue for up
        // to 5 s for its own event.
        val stats = LinkedBlockingQueue<Map<String, String>>()
        // Keeps only HTTP events, so other statistics events cannot be mistaken for a call's
        // result.
        val sink = object : StatisticCallback {
            override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
                if (eventId == HttpStatHelper.EVENT_HTTP) stats += map
            }
        }
        // Installs the given switch and timeout, builds a new client, makes two calls with an
        // optional pause before the second, and returns the tls_resume value of each call's event.
        fun tlsResume(switch: String, timeout: String, pause: Long = 0): List<String?> {
            TlsReuseConfig.tlsConfigEntity = TlsConfigEntity(switch, timeout)
            val builder = OkHttpClient.Builder()
            HeyCenterHelper.build(builder, HeyConfig(RuntimeEnvironment.getApplication(), statConfig = HttpStatConfig(true, 100, sink)))
            val client = builder.build()
            return List(2) {
                if (it > 0) Thread.sleep(pause)
                // Connection: close makes the server drop the connection after each response, so
                // the second call needs a new handshake, which either resumes or does not.
                server.enqueue(MockResponse().addHeader("Connection", "close"))
                client.newCall(Request.Builder().url("https://127.0.0.1:${server.port}/").build()).execute().close()
                // !! turns a missing event into a failure. A map without tls_resume gives null, as
                // the last case expects.
                stats.poll(5, TimeUnit.SECONDS)!!["tls_resume"]
            }
        }
        // the client trusts the server through the platform's default trust store
        System.setProperty("javax.net.ssl.trustStore", ks.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        try {
            // Switch on and timeout -1: the first handshake is full ("0") and the second resumes
            // ("1").
            assertEquals(listOf("0", "1"), tlsResume("1", "-1"))
            // the cloud's session timeout (1 s) is the one installed: an older session is not resumed
            assertEquals(listOf("0", "0"), tlsResume("1", "1", 1100))
            // reuse switched off: the client's session context is not installed, so nothing tells whether it resumed
            assertEquals(listOf(null, null), tlsResume("0", "-1"))
        } finally {
            // The static config and the JVM-wide properties are reset even when an assertion
            // fails, so later tests in the same process do not see them.
            TlsReuseConfig.tlsConfigEntity = null
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
            server.shutdown()
        }
    }
}
