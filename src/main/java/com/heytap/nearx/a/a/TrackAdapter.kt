package com.heytap.nearx.a.a

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import java.util.concurrent.ConcurrentHashMap

/** Statistics track adapter: collects key/values and sends them as one custom event. */
class TrackAdapter private constructor(
    private val context: Context,
    private val caller: StatisticCallback?,
    private val logger: Logger
) {
    private val pending = ConcurrentHashMap<String, String>()

    /** Drops what is pending; true if there was something. */
    fun clear(): Boolean {
        // The check and the clear are two separate steps.
        val had = pending.isNotEmpty()
        pending.clear()
        return had
    }

    fun put(key: String, value: String) {
        pending[key] = value
    }

    /** Sends the pending values as event [eventId] and clears them; false if no caller is set. */
    fun track(appId: Int, categoryId: String, eventId: String): Boolean {
        // The map sent is a copy, so later put calls do not change it. Pending values are cleared
        // even when no caller is set, so nothing carries over to the next event.
        val map = HashMap(pending)
        pending.clear()
        val sdk = caller ?: return false
        // The event is sent before the debug line, so a logging problem cannot stop it.
        sdk.recordCustomEvent(context, appId, categoryId, eventId, map)
        logger.debug("TrackAdapter", "track $appId/$categoryId/$eventId with ${map.size} values")
        return true
    }

    companion object {
        @JvmStatic
        fun create(context: Context, caller: StatisticCallback?, logger: Logger): TrackAdapter = TrackAdapter(context, caller, logger)
    }
}
