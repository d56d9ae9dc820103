/*
 * Static helpers that read connection details and timing from a Call, from a Response's
 * attachInfo, or from a StreamAllocation. Each helper is a single read, using null-safe chaining
 * where a link may be absent. copyTimeStat moves a call's time statistics onto the response's
 * attachInfo.
 */
package com.heytap.nearx.okhttp.extension.util

import com.heytap.common.bean.CallTimeStat
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import java.net.InetSocketAddress
import kotlin.jvm.JvmStatic

@Deprecated("")
object ResponseExtFunc {

    @JvmStatic
    fun copyTimeStat(from: Call?, response: Response?) {
        // This does nothing when the response or its attachInfo is null. The value comes from
        // CallExtFunc.getTimeStat.
        response?.attachInfo?.setTimeStat(CallExtFunc.getTimeStat(from))
    }

    @Deprecated("replace by CallFunc")
    fun getConnectIpAddress(call: Call): String {
        // Only a RealCall carries a connect address; any other Call type yields an empty string.
        return if (call is RealCall) call.connectIpAddress else ""
    }

    fun getConnectIpAddress(response: Response): String? {
        return response.attachInfo?.connectIpAddress()
    }

    fun getConnectSocketTime(response: Response): Long {
        return response.attachInfo.timeStat().connectDuration()
    }

    fun getConnectTlsTime(response: Response): Long {
        return response.attachInfo.timeStat().sslDuration()
    }

    fun getResolvedRemoteIps(response: Response): List<String>? {
        return response.attachInfo?.resolvedIps()
    }

    fun getSocketFromStream(stream: StreamAllocation?): InetSocketAddress? {
        return stream?.connection()?.route()?.socketAddress()
    }

    @Deprecated("replace by CallFunc")
    fun getTimeStat(call: Call?): CallTimeStat? {
        return if (call is RealCall) call.timeStat else null
    }

    fun socketAddress(response: Response): InetSocketAddress? {
        return response.attachInfo?.socketAddress()
    }

}
