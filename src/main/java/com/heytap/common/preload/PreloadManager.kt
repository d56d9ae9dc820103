package com.heytap.common.preload

import android.content.Context
import com.heytap.common.Logger
import javax.net.ssl.SSLContext

/** Warm-up at client init: loads the TLS provider, whose first use is slow. */
object PreloadManager {
    private const val TAG = "PreloadManager"

    @JvmStatic
    fun preload(context: Context, logger: Logger) {
        val start = System.currentTimeMillis()
        try {
            // Building the default context's socket factory loads the provider now, so the first
            // real connection does not pay for it.
            SSLContext.getDefault().socketFactory
            logger.debug(TAG, "preload of ${context.packageName} took ${System.currentTimeMillis() - start} ms")
        } catch (e: Exception) {
            logger.error(TAG, "preload failed", e)
        }
    }
}
