/*
 * Turns a parsed service-method call into its return value; a Factory picks an adapter per return
 * type and may return null.
 */
package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.bean.RequestInfo
import java.lang.reflect.Type

interface CallAdapter<R, T> {
    /**
     * DefaultCallAdapter treats a null or empty configCode as requestInfo.configCode.
     */
    fun adapt(configCode: String?, requestInfo: RequestInfo, args: Array<Any?>): T

    abstract class Factory {
        abstract fun get(returnType: Type, annotations: Array<Annotation>, ctrl: CloudConfigCtrl): CallAdapter<*, *>?
    }
}
