/*
 * Records per-host success or failure for every request that passes through this interceptor.
 * intercept forwards the request, then handleResponse turns the status code into a verdict, while
 * connect and timeout exceptions are recorded as failures and rethrown unchanged. markResponse
 * writes to PathStatistics only when a PathSwitch component exists and is enabled.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.bean.RequestTag
import com.heytap.common.interfaces.PathStatistics
import com.heytap.common.interfaces.PathSwitch
import com.heytap.common.util.logEnd
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.internal.connection.RouteException
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

class SpecialConnectionStub(val heyCenter: HeyCenter?) :
    Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            val response = chain.proceed(request)
            // Recording happens after proceed returns, and the response is handed back untouched;
            // only its status code is read.
            handleResponse(request, response)
            return response
        } catch (e: ConnectException) {
            markResponse(request, "${e.toString().logEnd()}", false)
            throw e
        } catch (e: SocketTimeoutException) {
            heyCenter?.logger?.info("SpecialConnectionStub", "will mark failed when SocketTimeoutException")
            markResponse(
                request,
                "${e.toString().logEnd()}",
                false
            )
            throw e
        } catch (e: RouteException) {
            // 连接异常
            val exception = e.cause
            // A route failure is recorded only when its cause is a connect error or a timeout;
            // other causes, or a null cause, are rethrown with no record.
            if (exception != null) {
                if (exception is ConnectException || exception is SocketTimeoutException) {
                    markResponse(request, "${e.toString().logEnd()}", false)
                }
            }
            throw e
        }
    }

    private fun handleResponse(request: Request, response: Response) {
        var isSuccess = true
        // 399 and gateway-side 5xx codes count as failures
        when (response.code) {
            // Example: 503 sets isSuccess to false, while 404 or 500 fall into else and are
            // recorded as successes.
            399,
            501, 502, 503, 504 -> {
                isSuccess = false
            }
            else -> {
            }
        }
        markResponse(request, "rsp code ${response.code}", isSuccess)
    }

    private fun markResponse(
        request: Request, msg: String?,
        isSuccess: Boolean
    ) {
        val switch = heyCenter?.getComponent(PathSwitch::class.java)
        val requestTag = request.tag(RequestTag::class.java)
        val pathStatistics = heyCenter?.getComponent(PathStatistics::class.java)

        // With a null heyCenter both lookups are null, so nothing is recorded; the tag value is
        // passed through logEnd even when no RequestTag is attached.
        if (switch != null && switch.isEnabled() && pathStatistics != null) {
            pathStatistics.record(
                request.url.host(),
                request.url.port(),
                requestTag?.value().logEnd(),
                isSuccess,
                msg
            )
        }
    }
}
