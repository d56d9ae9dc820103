/*
 * Relays cloud-config custom statistic events unchanged to the statistic callback configured in
 * the given HttpStatConfig, keeping no state of its own.
 */
package com.heytap.nearx.okhttp.extension

import android.content.Context
import com.heytap.nearx.tangramconfig.api.StatisticHandler
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

/**
 * DESC: 将云控的统计事件转交给 HttpStatConfig 中配置的统计回调
 */
internal class CloudConfigStatisticHandler(private val statConfig: HttpStatConfig) :
    StatisticHandler {

    override fun recordCustomEvent(
        context: Context,
        appId: Int,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {

        // If no statisticCaller is set, the safe call skips forwarding and the event is dropped
        // silently.
        statConfig.statisticCaller?.recordCustomEvent(
            context,
            appId,
            categoryId,
            eventId,
            map
        )
    }

}
