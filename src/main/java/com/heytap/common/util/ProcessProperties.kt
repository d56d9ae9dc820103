/*
 * Works out the name of the current process and derives a suffix and a preferences key from it, so
 * each process of an app gets its own key. The name is found once, lazily, by trying four sources
 * in turn: Application.getProcessName, ActivityThread by reflection, the ActivityManager process
 * list, then /proc/<pid>/cmdline. cacheKey and getProcessSuffix both read resolvedProcessName,
 * which triggers that lookup on first use.
 */
package com.heytap.common.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.heytap.common.Logger
import com.heytap.common.ext.orZero
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

/**
 * @Desc props
 */
class ProcessProperties constructor(val context: Context, val logger: Logger?, private val keyBase: String) {
    private val TAG = "properties"
    private val prefsName = "pref_net_okhttp_v2"

    /**
     * Example: keyBase "X" in process "com.app:push" gives "pref_net_okhttp_v2X_push". In a
     * process whose name has no colon, the key is just "pref_net_okhttp_v2X".
     */
    val cacheKey: String by lazy {
        val key = StringBuilder(prefsName)
        key.append(keyBase)
        if (getProcessSuffix() != null) {
            key.append("_").append(getProcessSuffix())
        }
        key.toString()
    }

    fun spName(): String = cacheKey

    fun processFlag(): String? = getProcessSuffix()

    fun getProcessSuffix(): String? {
        var ret: String? = null
        // A null name gives 0 through orZero, and a name with no colon gives -1. Only a colon
        // after the first character yields a suffix.
        var pos = resolvedProcessName?.indexOf(":").orZero()
        if (pos > 0) {
            // Keeps everything after the first colon and turns any further colons into
            // underscores, so "com.app:a:b" becomes "a_b".
            ret = resolvedProcessName!!.substring(pos + 1).replace(":".toRegex(), "_")
            logger?.info(TAG, "buildProperties processFlag ($ret)")
        }
        return ret
    }

    val resolvedProcessName: String? by lazy {
        val processName = resolveProcessName(context)
        logger?.info(TAG, "buildProperties process($processName)")
        processName
    }

    /**
     * get process name
     *
     * @param context context
     * @return process name
     */
    private fun resolveProcessName(context: Context): String? {
        // Each fallback runs only when the previous source returned null or empty. The result is
        // null if all four fail.
        var processName: String? = getSystemProcessName()
        if (processName.isNullOrEmpty()) {
            processName = getActivityThreadProcessName()
        }
        if (processName.isNullOrEmpty()) {
            processName = getProcessNameFromActivityManager(context)
        }
        if (processName.isNullOrEmpty()) {
            processName = getProcessNameFromCmdline(context)
        }
        return processName
    }

    private fun getProcessNameFromActivityManager(context: Context): String? {
        return try {
            val pid: Int = Process.myPid()
            val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = mActivityManager.runningAppProcesses
            if (runningAppProcesses != null) {
                for (appProcess in runningAppProcesses) {
                    // Matches this process by pid. Returns null when the list is null or has no
                    // entry for it.
                    if (appProcess.pid == pid) {
                        return appProcess.processName
                    }
                }
            }
            null
        } catch (e: Throwable) {
            null
        }
    }

    private fun getProcessNameFromCmdline(context: Context): String? {
        val mPid = Process.myPid()
        var bufferedReader: BufferedReader? = null
        var processName: String? = null
        try {
            bufferedReader = BufferedReader(FileReader("/proc/$mPid/cmdline"))
            processName = bufferedReader.readLine()
            if (!processName.isNullOrEmpty()) {
                // cmdline separates and ends its arguments with NUL bytes, which are below ' '.
                // Trimming every char <= ' ' strips them from both ends along with whitespace.
                processName = processName.trim { outValue -> outValue <= ' ' }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                bufferedReader?.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
        return processName
    }

    fun getSystemProcessName(): String? {
        // Application.getProcessName exists only from API 28 (P), so older devices get null here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else null
    }

    fun getActivityThreadProcessName(): String? {
        var name: String? = null
        try {
            val clazz = Class.forName(
                    "android.app.ActivityThread", false, Application::class.java.classLoader)
            val currentPid = clazz.getDeclaredMethod("currentProcessName")
            currentPid.isAccessible = true
            // currentProcessName is static, so it is invoked with a null receiver. A non-String
            // result leaves name null.
            val pid = currentPid.invoke(null)
            if (pid is String) {
                name = pid as String
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        return name
    }
}
