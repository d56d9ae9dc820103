/*
 * Interceptor that can rewrite a request's headers, send it down the chain and post-process the
 * response. When customized headers are enabled for the request, headers from every HeyCenter
 * request-header interceptor are merged into one rebuilt request. After proceeding, each
 * response-header interceptor can read headers from the response, and
 * HeaderUtils.handleResponseHeaders gets the TAP-APP-CONF-VER value that was sent. Failures are
 * logged and rethrown unchanged.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.util.HeaderUtils
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.core.HeyCenter

class SpecialCallServerStub constructor(val heyCenter: HeyCenter?) : Interceptor {
    private val logger: Logger? by lazy { heyCenter?.logger }

    companion object {
        const val TAG = "SpecialCallServerStub"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Stays empty unless some interceptor supplies TAP-APP-CONF-VER. The last such value is
        // what handleResponseHeaders receives.
        var tapCloudHeader = ""

        var requestNew = request

        val isEnableCustomizedHeader = RequestExtFunc.isEnableCustomizeHeader(request)
        if (isEnableCustomizedHeader) {
            heyCenter?.reqHeaderInterceptors?.run {
                // One builder is shared by all interceptors, so a later interceptor's value for a
                // key replaces an earlier one. Every interceptor is given the original request
                // URL.
                val builder = request.newBuilder()
                for (custom in this) {
                    val currentUrl = request.url().toString()
                    for ((key, value) in custom.addRequestHeader(currentUrl)) {
                        // An empty value removes the header instead of setting it empty.
                        if (value.isEmpty()) {
                            builder.removeHeader(key)
                        } else {
                            if (key == "TAP-APP-CONF-VER") {
                                tapCloudHeader = value
                                val srcValues = request.headers().values(key).toList()
                                // The new TAP-APP-CONF-VER value is combined with the request's
                                // existing values of that header by HeaderUtils before replacing
                                // them.
                                val newValue = HeaderUtils.handleRequestHeader(value, srcValues)
                                builder.header(key, newValue)
                            } else {
                                builder.header(key, value)
                            }
                        }
                    }
                }
                requestNew = builder.build() ?: request
            }
        }
        logger?.info(TAG, "request online : url:${requestNew.url()},\n ")
        logger?.info(
            TAG,
            "request online:host${requestNew.url().host()} \n headers ${requestNew.headers()}"
        )
        try {
            val response = chain.proceed(requestNew)
            heyCenter?.rspHeaderInterceptors?.run {
                for (custom in this) {
                    val currentUrl = request.url().toString()
                    // Each interceptor gets a lookup that reads a named header from the live
                    // response.
                    custom.handleRspHeader(currentUrl) {
                        response.header(it)
                    }
                }
            }
            val rep = HeaderUtils.handleResponseHeaders(response, tapCloudHeader)
            logger?.info(
                TAG,
                "response online : protocol: ${rep.protocol()}, code:${rep.code()} ,url:${request.url()}"
            )
            logger?.info(
                TAG,
                "response online: host:${request.url().host()},headers:${rep.headers()}"
            )
            return rep
        } catch (t: Throwable) {
            logger?.debug(TAG, "call server failed", t)
            // Rethrowing keeps the caller's error handling and retry logic in charge of the
            // failure.
            throw t
        }
    }
}
