/*
 * Turns a reflected interface method into a callable ServiceMethod. FACTORY.create rejects return
 * types that include type variables or wildcards, or are void, then parses the RequestInfo and
 * hands it with the method to AdaptedServiceMethod.create. Because the checks come first, a bad
 * return type fails before any request parsing happens.
 */
package com.heytap.nearx.tangramconfig.proxy

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.bean.RequestInfo
import com.heytap.nearx.tangramconfig.util.ContextUtils

import java.io.IOException
import java.lang.reflect.Method

/**
 *  只是接口委托，真正的调用是AdaptedServiceMethod中
 **/

internal abstract class ServiceMethod<T> {

    @Throws(IOException::class)
    abstract fun invoke(configCode: String?, args: Array<Any?>): T

    companion object FACTORY {

        fun <T> create(
                config: CloudConfigCtrl,
                method: Method
        ): ServiceMethod<T> {


            val returnType = method.genericReturnType

            if (ContextUtils.hasUnresolvableType(returnType)) {
                throw IllegalArgumentException(
                        ("Method "
                                + method
                                + " return type must not include a type variable or wildcard: "
                                + returnType))
            }
            // Void.TYPE is the primitive void class, so a boxed java.lang.Void return type does
            // not match this check.
            if (returnType == Void.TYPE) {
                throw IllegalArgumentException(
                        "$method : Service methods cannot return void.")
            }
            //请求信息
            val requestInfo = RequestInfo.parse(config, method)
            return AdaptedServiceMethod.create<Any?, T>(config, method, requestInfo)
        }
    }
}
