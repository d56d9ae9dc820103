/*
 * Installs one process-wide uncaught-exception handler; a repeat call sees its own Handler already
 * installed and returns. On a crash, an event goes to the callback only when the stack text
 * contains the SDK's package prefix. The previously installed handler runs afterwards in every
 * case, even if reporting throws.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import android.util.Log

/**
 * Reports uncaught exceptions thrown from this SDK's code to the app's [StatisticCallback],
 * then hands them on to the handler installed before.
 */
object TrackException {
    const val EVENT_EXCEPTION = "10014"
    private const val SDK_PACKAGE = "com.heytap."

    /**
     * While this is null, matching crashes are not reported but are still passed on to the
     * previous handler.
     */
    @Volatile
    internal var callback: StatisticCallback? = null

    @JvmStatic
    @Synchronized
    fun initExceptionProcess(context: Context, appCode: Int) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Without this check, a second call would chain the Handler onto itself and report each
        // crash twice.
        if (previous is Handler) return
        // Falls back to the given context when applicationContext is null.
        Thread.setDefaultUncaughtExceptionHandler(Handler(context.applicationContext ?: context, appCode, previous))
    }

    private class Handler(
        val context: Context,
        val appCode: Int,
        val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val stack = Log.getStackTraceString(e)
                // The stack string includes causes, so a prefix match anywhere in the chain,
                // including app frames calling into the SDK, triggers a report.
                if (stack.contains(SDK_PACKAGE)) {
                    callback?.recordCustomEvent(
                        context, appCode, HttpStatHelper.CATEGORY, EVENT_EXCEPTION,
                        mapOf("thread" to t.name, "exception" to e.javaClass.name, "message" to e.message.orEmpty(), "stack" to stack)
                    )
                }
            } finally {
                previous?.uncaughtException(t, e)
            }
        }
    }
}
