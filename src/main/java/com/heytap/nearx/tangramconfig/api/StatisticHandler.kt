/*
 * Hook for recording one custom analytics event with app id, category, event id and string fields.
 */
package com.heytap.nearx.tangramconfig.api

import android.content.Context

interface StatisticHandler {
    fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
