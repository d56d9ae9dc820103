/*
 * Checks that DualNetworkManager binds sockets to cellular only between the system reporting that
 * network available and reporting it lost. It uses Robolectric's shadow ConnectivityManager: a
 * cellular Network with internet and not-roaming capabilities is registered, requested through the
 * manager, and then the registered callbacks are fired by hand. bindSocket returns the type it
 * bound to, or DEFAULT when it bound nothing. An observer records in order the callbacks it is
 * forwarded.
 */
package com.heytap.nearx.okhttp.extension.dual

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.heytap.common.a.NetworkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class DualNetworkManagerTest {

    @Test
    fun bindsSocketToRequestedNetworkWhileAvailable() {
        val app = RuntimeEnvironment.getApplication()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val cellular = ShadowNetwork.newInstance(77)
        cm.setNetworkCapabilities(cellular, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        })
        val manager = DualNetworkManager.getInstance(app)
        val events = mutableListOf<String>()
        manager.registerObserver(object : INetworkObserver {
            override val type = NetworkType.CELLULAR
            override fun onAvailable(network: Network) { events += "available" }
            override fun onLost(network: Network?) { events += "lost" }
        })
        // Before requestNetwork and onAvailable, nothing is bound, so bindSocket reports DEFAULT.
        assertEquals(NetworkType.DEFAULT, manager.bindSocket(Socket(), NetworkType.CELLULAR))

        manager.requestNetwork(NetworkType.CELLULAR)
        // The callback list is copied first, so callbacks can change it while the loop calls them.
        cm.networkCallbacks.toList().forEach { it.onAvailable(cellular) }
        val socket = Socket()
        assertEquals(NetworkType.CELLULAR, manager.bindSocket(socket, NetworkType.CELLULAR))
        // The shadow network confirms that the socket was really bound, not only reported as
        // bound.
        assertTrue(shadowOf(cellular).isSocketBound(socket))
        assertTrue(manager.isCellularAvailable(true))
        // Asking for WIFI gives DEFAULT, because no Wi-Fi network was ever made available.
        assertEquals(NetworkType.DEFAULT, manager.bindSocket(Socket(), NetworkType.WIFI))

        // After onLost, cellular binding stops, and the observer has seen exactly "available" then
        // "lost".
        cm.networkCallbacks.toList().forEach { it.onLost(cellular) }
        assertEquals(NetworkType.DEFAULT, manager.bindSocket(Socket(), NetworkType.CELLULAR))
        assertEquals(listOf("available", "lost"), events)
    }
}
