/*
 * Works out transfer bandwidth from byte counts and reads a signal value for the current network,
 * choosing a WLAN RSSI for "WIFI" and a mobile signal level otherwise; failures return fixed
 * sentinels rather than throwing.
 */
package com.heytap.nearx.okhttp.extension.hubble.weaknet

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

/**
 * @Description 定义网络弱网结果监测
 */
object WeakNetHelper {

    /**
     * 计算网络带宽
     */
    fun calculationBandwidth(start: Long, end: Long, time: Long): Float {
        val bytes = (end - start)
        val bits = 8 * bytes
        // Time is taken as milliseconds: 131072 bytes in 1000 ms gives 1048576 bits/s, then 1.0
        // after the two 1024 divisions; a zero time yields Infinity or NaN.
        val bitsPerSecond: Float = bits * 1000.0f / time
        return bitsPerSecond / 1024 / 1024
    }

    private fun getMobileNetSignalValue(context: Context?): Int {
        return try {
            // A null context makes this cast throw, which the catch turns into -2.
            val manager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var signalStrength = -2
            // Below Android P, -2 is returned without querying; -1 means no strength was
            // available.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signalStrength = manager.signalStrength?.level ?: -1
                signalStrength
            } else
                signalStrength
        } catch (e: Exception) {
            -2
        }

    }

    /**
     * wifi 下waknetvalue封装
     *
     * 获取到的wlansignalValue为单位为dBmW，为负数，其值越大，表示信号越好（-55dBm>-60dBm），具体含义如下：
     *
     *         0 dBmW ~ -55 dBm 信号极好 信号很强
     *
     *         -55 dBm ~-70 dBm 信号很好 信号稍弱
     *
     *         -70 dBm ~ -85 dBm 信号良好 信号弱
     *
     *         -85 dBm 以下 信号极差 信号很弱
     */
    private fun getWlanSignalValue(context: Context?): Int {
        return try {
            val wifiManager = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // 1 is positive, so it cannot be mistaken for a real negative dBm reading.
            val connectionInfo = wifiManager.connectionInfo ?: return 1
            connectionInfo.rssi
        } catch (e: Exception) {
            1
        }

    }

    fun getSignalValue(networkType: String, context: Context?): Int {
        // The match is exact and case-sensitive.
        return if ("WIFI" == networkType) {
            getWlanSignalValue(context)
        } else {
            getMobileNetSignalValue(context)
        }
    }

}
