// Stand-in for the Conscrypt fork's SSLContextSpi: hands on to the JDK's TLS SSLContext; sockets it makes store their
// session in ClientSessionContext's persistent cache when the handshake completes.
package org.oconscrypt

import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

class OpenSSLContextImpl : SSLContextSpi() {
    private val jdk = SSLContext.getInstance("TLS")
    private val clientSessionContext by lazy { ClientSessionContext(jdk.clientSessionContext) }

    public override fun engineInit(km: Array<KeyManager>?, tm: Array<TrustManager>?, sr: SecureRandom?) =
        jdk.init(km, tm, sr)

    public override fun engineGetSocketFactory(): SSLSocketFactory = object : SSLSocketFactory() {
        private val factory = jdk.socketFactory

        private fun watch(socket: Socket) = socket.also {
            (it as? SSLSocket)?.addHandshakeCompletedListener { e -> clientSessionContext.cacheSession(e.session) }
        }

        override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites
        override fun createSocket() = watch(factory.createSocket())
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean) =
            watch(factory.createSocket(s, host, port, autoClose))
        override fun createSocket(host: String, port: Int) = watch(factory.createSocket(host, port))
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) =
            watch(factory.createSocket(host, port, localHost, localPort))
        override fun createSocket(host: InetAddress, port: Int) = watch(factory.createSocket(host, port))
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int) =
            watch(factory.createSocket(address, port, localAddress, localPort))
    }

    public override fun engineGetServerSocketFactory() = jdk.serverSocketFactory

    /**
     * Engines come straight from the JDK context, so their sessions never reach the persistent
     * cache; only sockets from engineGetSocketFactory store theirs, whereas Conscrypt's own
     * engines use the client session cache too.
     */
    public override fun engineCreateSSLEngine() = jdk.createSSLEngine()

    public override fun engineCreateSSLEngine(host: String?, port: Int) = jdk.createSSLEngine(host, port)

    public override fun engineGetServerSessionContext() = jdk.serverSessionContext

    public override fun engineGetClientSessionContext(): ClientSessionContext = clientSessionContext
}
