// Stand-in for the Conscrypt fork's persistent client session cache interface (org.oconscrypt).
package org.oconscrypt

import javax.net.ssl.SSLSession

interface SSLClientSessionCache {
    fun getSessionData(host: String, port: Int): ByteArray?

    fun putSessionData(session: SSLSession, sessionData: ByteArray)
}
