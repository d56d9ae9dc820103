/*
 * adapt picks the config code, builds QueryParams from the arguments, lets subclasses adjust them
 * in prepare, then runs the query through QueryObservable. ADAPTER turns the entity list into the
 * method's return shape.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.CallAdapter
import com.heytap.nearx.tangramconfig.bean.QueryParams
import com.heytap.nearx.tangramconfig.bean.RequestInfo
import com.heytap.nearx.tangramconfig.convert.EntityAdapter
import com.heytap.nearx.tangramconfig.convert.QueryObservable
import java.lang.reflect.Type

/** Runs a service-method call as a query of its config: once, or as an Observable re-emitting on updates. */
internal open class DefaultCallAdapter(private val ctrl: CloudConfigCtrl) : CallAdapter<Any, Any?> {

    override fun adapt(configCode: String?, requestInfo: RequestInfo, args: Array<Any?>): Any? {
        // A null or empty configCode argument falls back to the code taken from the service
        // interface.
        val code = configCode?.takeIf { it.isNotEmpty() } ?: requestInfo.configCode
        val params = requestInfo.queryParams(code, args)
        // prepare runs before the query, so subclass changes such as areaHost reach it.
        prepare(params)
        return QueryObservable.create<Any>(ctrl, code, requestInfo.isReactive).query(params, ADAPTER)
    }

    protected open fun prepare(params: QueryParams) {}

    companion object {
        private val ADAPTER = object : EntityAdapter {
            @Suppress("UNCHECKED_CAST")
            override fun <R> adapt(params: QueryParams, entities: List<Any?>): R =
                (if (params.isList) entities else entities.firstOrNull()) as R
        }

        private val FACTORY = object : CallAdapter.Factory() {
            // Returns a new adapter on each call, whatever the return type.
            override fun get(returnType: Type, annotations: Array<Annotation>, ctrl: CloudConfigCtrl) = DefaultCallAdapter(ctrl)
        }

        @JvmStatic
        fun factory(): CallAdapter.Factory = FACTORY
    }
}
