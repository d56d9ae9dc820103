/*
 * Checks how TimeoutConfig.timeoutByConfig picks a timeout by protocol, timeout name and retry
 * count from the entries kept in shared preferences. The entries are written as one string under
 * CallTimeoutsConfig, and TimeoutsLogic is registered with HeyCenter, before the HeyConfig is
 * built and any lookup is made.
 */
package com.heytap.nearx.okhttp.extension.timeouts

import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.util.TimeoutConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimeoutConfigTest {
    @Test
    fun timeoutByRetryCountFromKeptConfig() {
        val app = RuntimeEnvironment.getApplication()
        // The first field is the switch, as the last assertion shows, and the fourth to seventh
        // fields hold the timeouts. Of the two tcp connectTimeout entries, the expected values
        // come from the first.
        val kept = listOf(
            TimeoutsEntity(1, "connectTimeout", "tcp", 5000, 3000, 2000, 1000, 1),
            TimeoutsEntity(1, "readTimeout", "quic", 8000, 1, 1, 1, 0),
            TimeoutsEntity(1, "connectTimeout", "tcp", 1, 1, 1, 1, 0),
            TimeoutsEntity(0, "writeTimeout", "tcp", 7000, 7000, 7000, 7000, 0)
        )
        SharedPreferencesUtil.putString(app, "CallTimeoutsConfig", "CallTimeoutsConfig", kept.toString())
        HeyCenter.addService(TimeoutsLogic::class.java, TimeoutsLogic())
        val config = HeyConfig(context = app)

        // Retry counts 0 to 3 take the four values in order. Count 4 is past the end and keeps the
        // last one, 1000.
        assertEquals(listOf(5000, 3000, 2000, 1000, 1000), (0..4).map { TimeoutConfig.timeoutByConfig(config, "tcp", "connectTimeout", it) })
        // 8000 is expected at retry count 2, not the third listed value (1). Unlike the first tcp
        // connectTimeout entry, this entry's last field is 0.
        assertEquals(8000, TimeoutConfig.timeoutByConfig(config, "quic", "readTimeout", 2))
        // No quic connectTimeout entry is kept, so -1 comes back.
        assertEquals(-1, TimeoutConfig.timeoutByConfig(config, "quic", "connectTimeout", 0))
        // a switched-off entry leaves the call's own timeout
        assertEquals(-1, TimeoutConfig.timeoutByConfig(config, "tcp", "writeTimeout", 0))
    }
}
