// Stand-in for the Conscrypt fork's persistent client session cache interface (org.oconscrypt).
package org.oconscrypt

import javax.net.ssl.SSLSession

interface SSLClientSessionCache {
    fun putSessionData(session: SSLSession, sessionData: ByteArray)
}
