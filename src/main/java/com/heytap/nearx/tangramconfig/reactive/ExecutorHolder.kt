package com.heytap.nearx.tangramconfig.reactive

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The one background thread of the SDK (IO work, update checks and subscriber callbacks, in order). */
object ExecutorHolder {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "NearX.CloudConfig").apply { isDaemon = true }
    }
    private val scheduler = Scheduler { execute(it) }

    fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    fun scheduler(): Scheduler = scheduler
}
