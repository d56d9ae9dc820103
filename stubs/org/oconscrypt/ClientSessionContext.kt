// Stand-in for the Conscrypt fork's ClientSessionContext: the JDK's client session context plus a persistent cache.
package org.oconscrypt

import com.heytap.conscrypt.Strategy
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSessionContext

class ClientSessionContext internal constructor(private val sessions: SSLSessionContext) : SSLSessionContext by sessions {

    @Volatile
    var strategy: Strategy = Strategy.GOOGLE_RECOMMEND

    @Volatile
    private var persistentCache: SSLClientSessionCache? = null

    fun setPersistentCache(cache: SSLClientSessionCache?) {
        persistentCache = cache
    }

    internal fun cacheSession(session: SSLSession) {
        // In this stub the session ID is stored as the cached data, unlike Conscrypt, which stores
        // the encoded session.
        if (session.isValid && session.id.isNotEmpty()) persistentCache?.putSessionData(session, session.id)
    }
}
