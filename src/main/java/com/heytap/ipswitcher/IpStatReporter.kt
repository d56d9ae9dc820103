/*
 * Holds an app context with lazily read package details, and reports statistic events by writing
 * each event name and its key/value pairs to the optional logger at debug level.
 */
package com.heytap.ipswitcher

import android.content.Context

import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class IpStatReporter(
    val context: Context,
    private val appCode: Int = HttpStatHelper.APP_CODE,
    private val callback: StatisticCallback?,
    private val logger: Logger?,
    private val executor: Executor = Executors.newSingleThreadExecutor()
) {

    private val packageName: String by lazy {
        context.packageName
    }

    /**
     * Read once on first access; any failure from the package manager yields 0.
     */
    private val versionCode: Int by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (t: Throwable) {
            0
        }
    }


    /**
     * Does nothing when no logger was supplied.
     */
    fun reportEvent(event: String, vararg values: Pair<String, String>) {
        logger?.let { l ->
            l.debug("IPv6 StatHandler", "event $event,value ${values.toList()}")
        }
    }

}
