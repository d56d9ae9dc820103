/*
 * Checks that WeakNetLogic falls back to default values when the kept foreground and background
 * detect configs hold values it cannot use. Both entities are written as strings into the
 * WNDCloudConfig preferences before WeakNetLogic is created. Each getter then reads through a
 * HeyCenter built on the same application context.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect

import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.util.SharedPreferencesUtil
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.AppBackGroundRunningDetectEntity
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.AppRunningDetectEntity
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetLogic
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeakNetLogicTest {
    @Test
    fun keptWeightsOutOfRangeOrUnparsableFallBackToDefaults() {
        val app = RuntimeEnvironment.getApplication()
        val center = HeyCenter(app, Logger(LogLevel.LEVEL_ERROR))
        // The expected values line up with these fields in getter order. 1.5 (above 1), x
        // (unparsable) and -0.1 (below 0) give the defaults 0.4, 0.4 and 0.3, while 0, 0.5 and 0.9
        // are kept as given.
        SharedPreferencesUtil.putString(app, "WNDCloudConfig", "AppRunningDetectConfig",
            AppRunningDetectEntity("0", "0.5", "1.5", "x", "0.9", "-0.1").toString())
        // The unparsable enable value y gives 1. The weights 1 and 0 are both kept, so both ends
        // of the range are accepted.
        SharedPreferencesUtil.putString(app, "WNDCloudConfig", "AppBackGroundRunningDetectConfig",
            AppBackGroundRunningDetectEntity("y", "1", "0").toString())
        val logic = WeakNetLogic()
        // Enable values are converted to Double so that one list can compare them with the
        // weights.
        assertEquals(listOf(0.0, 0.5, 0.4, 0.4, 0.9, 0.3), with(logic) {
            listOf(getAppRunningEnable(center).toDouble(), getAppRunningPingScoreWeights(center),
                getAppRunningHttpCallScoreWeights(center), getAppRunningSystemScoreWeights(center),
                getAppRunningRttWeights(center), getAppRunningLossRateWeights(center))
        })
        assertEquals(listOf(1.0, 1.0, 0.0), with(logic) {
            listOf(getAppBackRunningEnable(center).toDouble(), getAppBackRunningPingScoreWeights(center),
                getAppBackRunningSystemScoreWeights(center))
        })
    }
}
