package com.heytap.nearx.okhttp.extension.tlsreuse

import com.heytap.nearx.okhttp.extension.util.SSLUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.oconscrypt.OpenSSLContextImpl
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class TlsSessionReuseTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun secondConnectionResumesSessionKeptInCacheDir() {
        val ks = File(tmp.root, "ks.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
            "-alias", "k", "-dname", "CN=localhost", "-keystore", ks.path, "-storepass", "secret", "-validity", "2")
            .start().waitFor()
        val pw = "secret".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, pw) } }
        val serverContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(store, pw) }.keyManagers, null, null)
        }
        val server = serverContext.serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress()) as SSLServerSocket
        server.enabledProtocols = arrayOf("TLSv1.2")
        thread { repeat(2) { server.accept().use { it.getOutputStream().write(1) } } }

        val ssl = OpenSSLContextImpl()
        ssl.engineInit(null, TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        val cacheDir = File(tmp.root, "sessions")
        SSLUtils.installSSLSessionCache(cacheDir, ssl)
        val port = server.localPort
        val sessions = List(2) {
            val raw = Socket(server.inetAddress, port)
            (ssl.engineGetSocketFactory().createSocket(raw, "localhost", port, true) as SSLSocket).use { s ->
                s.inputStream.read()
                s.session
            }
        }
        server.close()

        assertEquals(sessions[0].creationTime, sessions[1].creationTime)
        val saved = File(cacheDir, "localhost.$port")
        repeat(50) { if (!saved.exists()) Thread.sleep(20) }
        assertArrayEquals(sessions[1].id, saved.readBytes())
        assertEquals(7 * 24 * 60 * 60, ssl.engineGetClientSessionContext().sessionTimeout)
    }
}
