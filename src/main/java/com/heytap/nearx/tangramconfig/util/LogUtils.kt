package com.heytap.nearx.tangramconfig.util

import com.heytap.common.Logger

/** Static log facade over the logger of the last built ctrl. */
object LogUtils {
    /**
     * Volatile so a logger set on one thread is seen on others. Messages logged before setLogger
     * are dropped.
     */
    @Volatile
    private var logger: Logger? = null

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    fun debug(tag: String, msg: String, throwable: Throwable? = null) {
        logger?.debug(tag, msg, throwable)
    }
}
