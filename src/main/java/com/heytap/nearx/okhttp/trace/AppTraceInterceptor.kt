/*
 * Records a trace span for each HTTP request whose trace level is not NONE. It asks the trace
 * registry factory for an id built from URL, method and Host header, then for a span. It stamps
 * that id on the call's request, optionally adds trace headers, and proceeds. After the response
 * it fills timing, caller and result, passing the span through TraceAttachment. In a finally block
 * it hands the span to appTrace for upload. When the level is NONE or no span is created, the
 * request proceeds without tracing.
 */
package com.heytap.nearx.okhttp.trace

import com.heytap.common.Logger
import com.heytap.common.bean.RequestTag
import com.heytap.common.util.TimeUtil
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response
import com.heytap.trace.AppTrace
import com.heytap.trace.TraceLevel
import com.heytap.trace.TraceRegistry
import com.heytap.trace.TraceSpan
import java.io.IOException

/**
 * @Description 链路跟踪
 */
class AppTraceInterceptor(
    val logger: Logger?,
    val appTrace: AppTrace? = null
) :
        Interceptor {

    companion object {
        const val TAG = "AppTrace"
        const val HEADER_HOST = "Host"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if (RequestExtFunc.getTraceLevel(request) != TraceLevel.NONE) {
            TraceRegistry.factory.run {
                //产生ID
                val traceId: String =
                    generateId(request.url.toString(), request.method(), request.header(HEADER_HOST))
                //产生上下文
                val span: TraceSpan? =
                    createSpan(traceId, appTrace?.samplingRate())
                if (span != null) {
                    //赋值调用端request ID
                    chain.call().request().run {
                        // Writes the span id onto the call's own request, not onto the builder
                        // copy that is sent.
                        setRequestId(span.traceId)
                    }
                    logger?.debug(TAG, "appTrace  traceId =  ${span.traceId}")
                    //相关上下文信息的采集
                    try {
                        if(RequestExtFunc.isEnableCustomizeHeader(request)){
                            // A null traceId or level is sent as an empty header value rather than
                            // skipping the header.
                            builder.addHeader("traceId", span.traceId?:"")
                            builder.addHeader("level", span.level?:"")
                        }
                        val response = chain.proceed(builder.build())
                        //获取采集信息
                        val call = chain.call()
                        // Runs only after proceed returns, so the call's time stats cover the
                        // finished exchange. It adds nothing at DEFAULT level.
                        TraceAttachment.contextAttachment(span, call)
                        val externalCallerTag = request.tag(RequestTag::class.java)
                        span.caller = externalCallerTag?.value() ?: ""
                        span.endTime = TimeUtil.currentTime()
                        // Any completed response is recorded by status code, e.g. "404", not only
                        // successes.
                        span.result = response.code.toString()
                        return response
                    } catch (e: IOException) {
                        span.endTime = TimeUtil.currentTime()
                        span.result = "error"
                        span.error = e.toString()
                        // Rethrows after marking the span, so the caller sees the original
                        // exception. Errors that are neither IOException nor RuntimeException skip
                        // these catches but still reach finally.
                        throw e
                    } catch (e: RuntimeException) {
                        span.endTime = TimeUtil.currentTime()
                        span.result = "error"
                        span.error = e.toString()
                        throw e
                    } finally {
                        logger?.debug(TAG, "upload com.heytap.trace-> $span")
                        // Upload failures are caught and only logged, so they cannot replace the
                        // returned response or the exception in flight.
                        try {
                            //上传自定义数据
                            appTrace?.upload(span)
                        } catch (e: Throwable) {
                            logger?.debug(TAG, "upload error ", e)
                        }
                    }
                }
            }
        }
        //以上配置获取不到 直接走原流程
        return chain.proceed(builder.build())
    }
}
