// Stand-in for the on-device config kit app's client (com.heytap.mspsdk, not available): no kit is installed, so it
// answers "unavailable" until a kit service is set (a test may set one); calls then go to that service.
package com.heytap.mspsdk.core

import android.content.Context

class MspKit private constructor() {
    /** The kit app's IPC endpoint (method, JSON argument) -> JSON answer; null while no kit app is installed. */
    @Volatile
    var service: ((String, String) -> String?)? = null

    fun isAvailable() = service != null

    fun call(method: String, argument: String): String? = service?.invoke(method, argument)

    fun cloudConfigUrlRule(): String = call("cloudConfigUrlRule", "") ?: ""

    fun kitVersion(): String = call("kitVersion", "") ?: ""

    companion object {
        private val instance = MspKit()

        @JvmStatic
        fun get(context: Context) = instance
    }
}
