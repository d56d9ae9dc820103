package com.heytap.nearx.taphttp.statitics

import android.content.Context

/**
 * The app's statistics sink: every event the SDK records goes here.
 */
interface StatisticCallback {
    fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
