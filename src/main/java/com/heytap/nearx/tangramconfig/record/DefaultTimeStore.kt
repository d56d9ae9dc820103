package com.heytap.nearx.tangramconfig.record

import com.heytap.nearx.tangramconfig.util.PreferenceStore

/** Keeps the last failure time in the SDK store; downloads time out after 30 s. */
class DefaultTimeStore : TimeStore {
    /**
     * An empty string is stored; the key is not removed.
     */
    override fun reset() = PreferenceStore.putString(KEY, "")

    override fun saveFailTime(time: String) = PreferenceStore.putString(KEY, time)

    /**
     * Thirty seconds, in milliseconds.
     */
    override fun downloadTimeout(): Long = 30_000L

    private companion object {
        const val KEY = "tangram_last_fail_time"
    }
}
