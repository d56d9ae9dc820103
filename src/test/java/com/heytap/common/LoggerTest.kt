/*
 * Checks that a Logger at LEVEL_INFO drops debug messages but passes info and error to its hook.
 * It also checks that reportException both logs at error level and reaches the callback the app
 * registered on the HeyCenter.
 */
package com.heytap.common

import com.heytap.common.interfaces.setUnexpectedCallback
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Test
    fun levelFilterHookAndUnexpectedExceptions() {
        val seen = mutableListOf<String>()
        val logger = Logger(LogLevel.LEVEL_INFO)
        logger.setLogHook(object : Logger.LogHook {
            override fun doLog(level: LogLevel, tag: String, msg: String, t: Throwable?) {
                seen += "$level $msg"
            }
        })
        logger.debug("t", "debug dropped")
        logger.info("t", "info")
        logger.error("t", "error")
        val center = HeyCenter(RuntimeEnvironment.getApplication(), logger)
        setUnexpectedCallback(center) { msg, _ -> seen += "app $msg" }
        center.getComponent(com.heytap.common.Logger::class.java)!!.reportException("boom", IOException())
        // The expected order shows that the hook sees the error log for "boom" before the app
        // callback does.
        assertEquals(listOf("LEVEL_INFO info", "LEVEL_ERROR error", "LEVEL_ERROR boom", "app boom"), seen)
    }
}
