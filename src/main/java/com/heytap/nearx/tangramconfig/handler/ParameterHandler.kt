/*
 * Writes one argument of a method call, possibly null, into that call's QueryParams.
 */
package com.heytap.nearx.tangramconfig.handler

import com.heytap.nearx.tangramconfig.bean.QueryParams

abstract class ParameterHandler<T> {
    abstract fun apply(params: QueryParams, value: T?)
}
