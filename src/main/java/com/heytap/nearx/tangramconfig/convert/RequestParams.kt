/*
 * A DefaultCallAdapter that puts the host from the registered AreaHostSource on each query before
 * the query runs; its factory gives a new adapter for every get call.
 */
package com.heytap.nearx.tangramconfig.convert

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHostSource
import com.heytap.nearx.tangramconfig.api.CallAdapter
import com.heytap.nearx.tangramconfig.bean.QueryParams
import com.heytap.nearx.tangramconfig.impl.DefaultCallAdapter
import java.lang.reflect.Type

/** Call adapter that adds the current config host to every query before running it. */
internal class RequestParams(private val ctrl: CloudConfigCtrl) : DefaultCallAdapter(ctrl) {
    override fun prepare(params: QueryParams) {
        // areaHost stays null when no AreaHostSource service is registered.
        params.areaHost = ctrl.getService(AreaHostSource::class.java)?.getHost()
    }

    companion object {
        private val FACTORY = object : CallAdapter.Factory() {
            // Return type and annotations are ignored, so every method gets this adapter.
            override fun get(returnType: Type, annotations: Array<Annotation>, ctrl: CloudConfigCtrl) = RequestParams(ctrl)
        }

        @JvmStatic
        fun getFactory(): CallAdapter.Factory = FACTORY
    }
}
