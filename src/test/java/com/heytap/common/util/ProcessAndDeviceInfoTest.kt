/*
 * Checks how ProcessProperties builds its preferences key from an app id and the process name. It
 * also checks that DeviceInfoProvider reports version "0" when the package manager has no entry
 * for the package.
 */
package com.heytap.common.util

import android.content.Context
import android.content.ContextWrapper
import com.heytap.common.Logger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class ProcessAndDeviceInfoTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun prefsNameCarriesAppIdAndProcessSuffix() {
        ShadowApplication.setProcessName("com.nearme.game.sdk:push:remote")
        val props = ProcessProperties(ctx, Logger(), "42")
        assertEquals("push_remote", props.getProcessSuffix())
        // For ":push:remote", the suffix joins the parts with "_" and follows the app id in the
        // key. The main process adds no suffix, and a null logger is accepted.
        assertEquals("pref_net_okhttp_v242_push_remote", props.cacheKey)

        ShadowApplication.setProcessName("com.nearme.game.sdk")
        assertEquals("pref_net_okhttp_v242", ProcessProperties(ctx, null, "42").cacheKey)
    }

    @Test
    fun versionNameIsZeroForAPackageThatIsNotInstalled() {
        val absent = object : ContextWrapper(ctx) {
            override fun getPackageName() = "com.example.absent"
        }
        assertEquals("0", DeviceInfoProvider(absent, Logger()).getVersionName())
    }
}
