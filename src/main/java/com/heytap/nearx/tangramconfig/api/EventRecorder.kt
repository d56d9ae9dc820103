/*
 * Implements StatisticHandler by writing each custom event to the debug log under the "Statistic"
 * tag rather than sending it anywhere.
 */
package com.heytap.nearx.tangramconfig.api

import android.content.Context
import com.heytap.common.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal class EventRecorder(context: Context, private val logger: Logger) : StatisticHandler {

    private var initialized: AtomicBoolean = AtomicBoolean(false)

    /**
     * recordCustomEvent logs only while this is true, and it starts true.
     */
    private var enabled: Boolean = true
    private var reportEnabled: Boolean = true
    private var debugEnabled: Boolean = true


    override fun recordCustomEvent(
        context: Context,
        appId: Int,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        // For appId 5, category "a" and event "b", the line reads "appId=5, a/b: " followed by the
        // map's toString.
        if (enabled) logger.debug("Statistic", "appId=$appId, $categoryId/$eventId: $map")
    }


}
