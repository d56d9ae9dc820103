/*
 * Checks ConnectionConfig's per-host protocol and per-protocol IP connect counts, as read from a
 * config kept in shared preferences. restartWith writes an entity's string form under
 * "connectionConfig" and then registers a fresh ConnectionConfigLogic with HeyCenter, so each step
 * sees only the newly kept value, as after a restart.
 */
package com.heytap.nearx.okhttp.extension.connection

import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectionConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = HeyConfig(context = app)

    private fun restartWith(entity: ConnectionEntity) {
        SharedPreferencesUtil.putString(app, "connectionConfig", "connectionConfig", entity.toString())
        HeyCenter.addService(ConnectionConfigLogic::class.java, ConnectionConfigLogic())
    }

    @Test
    fun protocolPerHostAndIpConnectTimesFromKeptConfig() {
        restartWith(ConnectionEntity(1, "tcp", """[{"host":"a.test","protocol":"quic"},{"host":"b.test","protocol":""}]"""))
        // a.test gets its listed "quic". b.test, whose protocol is empty, and the unlisted c.test
        // both fall back to the default "tcp".
        assertEquals(listOf("quic", "tcp", "tcp"), listOf("a.test", "b.test", "c.test").map { ConnectionConfig.protocol(it, config) })
        // Without an IP connect JSON, the count for QUIC is 0.
        assertEquals(0, ConnectionConfig.ipConnectTimes(ConnectionConfig.QUIC, config))

        // The default "muti_race" applies even to a.test, and the counts come from the JSON keys
        // tcp_max, quic_max and muti_race_max.
        restartWith(ConnectionEntity(1, "muti_race", "", """{"tcp_max":2,"quic_max":1,"muti_race_max":3}"""))
        assertEquals("muti_race", ConnectionConfig.protocol("a.test", config))
        assertEquals(listOf(2, 1, 3), listOf("tcp", "quic", "muti_race").map { ConnectionConfig.ipConnectTimes(it, config) })

        restartWith(ConnectionEntity(0, "quic"))
        // With the first field 0, protocol returns NONE whatever default is stored.
        assertEquals(ConnectionConfig.NONE, ConnectionConfig.protocol("a.test", config))
    }
}
