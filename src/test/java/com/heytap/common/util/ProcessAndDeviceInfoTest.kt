package com.heytap.common.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import com.heytap.common.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ProcessAndDeviceInfoTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun prefsNameCarriesAppIdAndProcessSuffix() {
        ShadowApplication.setProcessName("com.nearme.game.sdk:push:remote")
        val props = ProcessProperties(ctx, Logger(), "42")
        assertEquals("push_remote", props.processFlag())
        assertEquals("pref_net_okhttp_v242_push_remote", props.spName())

        ShadowApplication.setProcessName("com.nearme.game.sdk")
        val main = ProcessProperties(ctx, null, "42")
        assertNull(main.processFlag())
        assertEquals("pref_net_okhttp_v242", main.spName())
    }

    @Test
    fun deviceInfoFromPackageBuildAndNetwork() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("CMCC")

        val info = DeviceInfoProvider(ctx, Logger())
        assertEquals(ctx.packageName, info.getPackageName())
        assertEquals("0", info.getVersionName())
        assertEquals(Build.MODEL, info.getDeviceModel())
        assertEquals(Build.BRAND, info.getBrand())
        assertEquals("WIFI", info.getNetworkType())
        assertEquals("CMCC", info.getCarrierName())

        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        assertEquals("NONE", info.getNetworkType())
    }
}
