/*
 * Configures client TLS session resumption by setting a session cache size of 800 and a timeout on
 * the client session context, then attaching a cache. The two SSLContext overloads install an
 * Android SSLSessionCache through reflection, and only on API levels KITKAT_WATCH through O_MR1.
 * The two OpenSSLContextImpl overloads attach a FileClientSessionCache directory as the persistent
 * cache. The HeyConfig overload also takes the timeout and a Strategy from the config.
 */
package com.heytap.nearx.okhttp.extension.util

import android.net.SSLSessionCache
import android.os.Build
import com.heytap.conscrypt.Strategy
import com.heytap.nearx.okhttp.extension.HeyConfig
import java.io.File
import java.io.IOException
import javax.net.ssl.SSLContext
import org.oconscrypt.ClientSessionContext
import org.oconscrypt.FileClientSessionCache
import org.oconscrypt.OpenSSLContextImpl
import org.oconscrypt.SSLClientSessionCache

internal object SSLUtils {

    fun installSSLSessionCache(cache: SSLSessionCache?, context: SSLContext) {
        // With no cache, the context's size and timeout are also left unchanged.
        if (cache == null) return
        context.clientSessionContext.sessionCacheSize = 800
        // The timeout is in seconds: 7 * 24 * 60 * 60 = 604800, which is seven days.
        context.clientSessionContext.sessionTimeout = 7 * 24 * 60 * 60
        // Outside this API range only the size and timeout are applied, and no cache is installed.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.KITKAT_WATCH..Build.VERSION_CODES.O_MR1) {
            try {
                val method = SSLSessionCache::class.java.getMethod(
                    "install",
                    SSLSessionCache::class.java,
                    SSLContext::class.java
                )
                // A null receiver is passed because install is looked up as a static method. Any
                // reflection or invocation failure is swallowed and leaves the context without a
                // cache.
                method.invoke(null, cache, context)
            } catch (ignored: Throwable) {
            }
        }
    }

    fun installSSLSessionCache(cacheDir: File?, context: SSLContext) {
        if (cacheDir == null) return
        context.clientSessionContext.sessionCacheSize = 800
        context.clientSessionContext.sessionTimeout = 7 * 24 * 60 * 60
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.KITKAT_WATCH..Build.VERSION_CODES.O_MR1) {
            try {
                // The cache is built inside the try, so an exception from its constructor is
                // swallowed as well.
                val cache = SSLSessionCache(cacheDir)
                val method = SSLSessionCache::class.java.getMethod(
                    "install",
                    SSLSessionCache::class.java,
                    SSLContext::class.java
                )
                method.invoke(null, cache, context)
            } catch (ignored: Throwable) {
            }

        }
    }


    /**
     * for openssl
     */
    fun installSSLSessionCache(cacheDir: File?, sslContext: OpenSSLContextImpl) {
        if (cacheDir == null) return
        var cache: SSLClientSessionCache? = null
        try {
            // On IOException the trace is printed and cache stays null, so only the size and
            // timeout below take effect.
            cache = FileClientSessionCache.usingDirectory(cacheDir)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val clientSessionContext = sslContext.engineGetClientSessionContext()
        // setPersistentCache exists only on ClientSessionContext, so other context types get no
        // persistent cache.
        if (clientSessionContext is ClientSessionContext) {
            if (cache != null) {
                clientSessionContext.setPersistentCache(cache)
            }
        }
        sslContext.engineGetClientSessionContext().sessionCacheSize = 800
        sslContext.engineGetClientSessionContext().sessionTimeout = 7 * 24 * 60 * 60
    }


    /**
     * for openssl
     */
    fun installSSLSessionCache(config: HeyConfig?, sslContext: OpenSSLContextImpl) {
        if (null == config) return
        val strategy = config.sslStrategy
        val cacheDir = config.sslSessionCachePath
        var cache: SSLClientSessionCache? = null
        if (cacheDir != null) {
            try {
                cache = FileClientSessionCache.usingDirectory(cacheDir)
            } catch (ignored: IOException) {
            }
        }

        val clientSessionContext = sslContext.engineGetClientSessionContext()
        if (clientSessionContext != null) {
            clientSessionContext.sessionCacheSize = 800
            // Unlike the other overloads, this timeout comes from the config rather than the fixed
            // seven days.
            clientSessionContext.sessionTimeout = config.sessionTimeoutSecond
            if (clientSessionContext is ClientSessionContext) {
                try {
                    // An sslStrategy of 1 selects OPEN and any other value selects
                    // GOOGLE_RECOMMEND. A failure here is ignored, and the persistent cache is
                    // still attached afterwards.
                    if (strategy == 1) {
                        clientSessionContext.strategy = Strategy.OPEN
                    } else {
                        clientSessionContext.strategy =
                                Strategy.GOOGLE_RECOMMEND
                    }
                } catch (ignored: Throwable) {
                }

                if (cache != null) {
                    clientSessionContext.setPersistentCache(cache)
                }
            }
        }
    }
}
