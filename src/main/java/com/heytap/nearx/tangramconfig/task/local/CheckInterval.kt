package com.heytap.nearx.tangramconfig.task.local

import java.util.concurrent.ConcurrentHashMap

/** Lets an on-demand fetch of one config code through at most once per [INTERVAL] ms. */
class CheckInterval private constructor() {
    private val lastChecks = ConcurrentHashMap<String, Long>()

    fun isLimited(configName: String): Boolean {
        val now = System.currentTimeMillis()
        val last = lastChecks[configName]
        if (last != null && now - last < INTERVAL) return true
        lastChecks[configName] = now
        return false
    }

    companion object {
        private const val INTERVAL = 30_000L
        private val INSTANCE = CheckInterval()

        @JvmStatic
        fun instance() = INSTANCE
    }
}
