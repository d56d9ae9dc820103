/*
 * Binds one reflected service method to a call adapter chosen by the config controller, so that
 * each later call only forwards the config code, the parsed request info and the arguments to that
 * adapter. The companion's create resolves the adapter first and then builds the instance, and
 * both adapter and request info stay fixed for the object's lifetime.
 */
package com.heytap.nearx.tangramconfig.proxy

import com.heytap.nearx.tangramconfig.api.CallAdapter
import com.heytap.nearx.tangramconfig.bean.RequestInfo
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.util.ContextUtils

import java.io.IOException
import java.lang.reflect.Method

internal class AdaptedServiceMethod<ResultT, ReturnT> private constructor(
        private val adapter: CallAdapter<ResultT, ReturnT>,
        private val requestInfo: RequestInfo
) :
        ServiceMethod<ReturnT>() {
    /**
     * Nothing happens here beyond delegation; any IOException comes from the adapter's adapt.
     */
    @Throws(IOException::class)
    override fun invoke(configCode: String?, args: Array<Any?>): ReturnT {
        return adapter.adapt(
                configCode,
                requestInfo,
                args
        )
    }

    companion object {

        private fun <ResultT, ReturnT> createAdapter(
                config: CloudConfigCtrl,
                method: Method
        ): CallAdapter<ResultT, ReturnT> {
            // If getCallAdapter returns null, the !! throws a NullPointerException, which is a
            // RuntimeException, so it is caught below and rethrown as a method error naming the
            // generic return type.
            return try {
                @Suppress("UNCHECKED_CAST")
                config.getCallAdapter(
                        method.genericReturnType,
                        method.annotations
                )!! as CallAdapter<ResultT, ReturnT>
            } catch (e: RuntimeException) {
                throw ContextUtils.methodError(
                        method,
                        e,
                        "Unable to just call adapter for %s",
                        method.genericReturnType
                )
            }
        }

        fun <ResultT, ReturnT> create(
                config: CloudConfigCtrl,
                method: Method,
                requestInfo: RequestInfo
        ): AdaptedServiceMethod<ResultT, ReturnT> {

            val adapter = createAdapter<ResultT, ReturnT>(
                    config,
                    method
            )

            return AdaptedServiceMethod<ResultT, ReturnT>(adapter, requestInfo)
        }
    }
}
