/*
 * Filters each message by level, writes it to android.util.Log under the tag "<tag>.<subTag>",
 * then hands it to the optional hook. reportException also forwards to unexpectedCallback. The
 * hook and the callback are volatile, so any thread can set them.
 */
package com.heytap.common

import android.util.Log

/**
 * Level-filtered logger: android.util.Log plus an optional [LogHook].
 */
class Logger @JvmOverloads constructor(
    private val logLevel: LogLevel = LogLevel.LEVEL_ERROR,
    private val tag: String = "HeyTap"
) {
    interface LogHook {
        fun doLog(level: LogLevel, tag: String, msg: String, t: Throwable?)
    }

    @Volatile
    private var hook: LogHook? = null

    fun setLogHook(hook: LogHook) {
        this.hook = hook
    }

    fun setExternalLogHook(hook: LogHook) = setLogHook(hook)

    @Volatile
    var unexpectedCallback: ((String, Throwable) -> Unit)? = null

    fun verbose(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_VERBOSE, tag, msg, t)
    fun debug(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_DEBUG, tag, msg, t)
    fun info(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_INFO, tag, msg, t)
    fun warn(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_WARNING, tag, msg, t)
    fun error(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_ERROR, tag, msg, t)

    /**
     * The callback runs even when error-level output is filtered out.
     */
    fun reportException(msg: String, t: Throwable) {
        error("Exception", msg, t)
        unexpectedCallback?.invoke(msg, t)
    }

    private fun print(level: LogLevel, subTag: String, msg: String, t: Throwable?) {
        // Enums compare by declaration order, so a level declared before logLevel is dropped for
        // both Log and the hook.
        if (level < logLevel) return
        val fullTag = "$tag.$subTag"
        try {
            val text = if (t == null) msg else msg + '\n' + Log.getStackTraceString(t)
            // The priority is Log.VERBOSE plus the level's ordinal, so ordinal 0 logs as VERBOSE
            // and ordinal 2 as INFO.
            Log.println(Log.VERBOSE + level.ordinal, fullTag, text)
        } catch (ignored: Throwable) {
            // android.util.Log is unavailable off-device
        }
        // The hook gets msg without the stack trace, and it still runs when Log threw.
        hook?.doLog(level, fullTag, msg, t)
    }
}
