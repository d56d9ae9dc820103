package com.heytap.nearx.tangramconfig.record

/** Back-off bookkeeping of the update check. */
interface TimeStore {
    fun reset()
    fun saveFailTime(time: String)
    /**
     * In milliseconds; the default store returns 30_000 for 30 s.
     */
    fun downloadTimeout(): Long
}
