/*
 * Asks the TimeoutsLogic service registered in HeyCenter for a predicted timeout. It returns
 * DEFAULT_TIMEOUT (-1, meaning not configured) whenever an input is missing or no service is
 * registered.
 */
package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.timeouts.TimeoutsLogic
import com.heytap.nearx.taphttp.core.HeyCenter

internal object TimeoutConfig {
    //未配置预估值
    private const val DEFAULT_TIMEOUT: Int = -1

    private fun isStringEmpty(str: String?): Boolean {
        return "" == str || null == str
    }

    /**
     * 根据配置来获得网络差预测的超时时长
     * @param heyConfig
     * @param protocol 连接协议 (tcp, quic)
     * @param name 超时名称 (如 connectTimeout)
     * @param retryCount 已重试次数
     * @return Int 超时时长，-1表示未配置
     */
    @Throws(Exception::class)
    fun timeoutByConfig(heyConfig: HeyConfig?,
                        protocol: String?,
                        name: String?,
                        retryCount: Int): Int {
        // An empty or null protocol or name, a null config or context, or a missing service all
        // return -1. This guard is what lets protocol!! and name!! below succeed.
        if (isStringEmpty(protocol) || isStringEmpty(name) ||
                heyConfig?.context == null ||
                HeyCenter.getService(TimeoutsLogic::class.java) == null
        ) return DEFAULT_TIMEOUT

        return HeyCenter.getService(TimeoutsLogic::class.java)!!.timeout(
            heyConfig,
            protocol!!,
            name!!,
            retryCount
        )
    }
}
