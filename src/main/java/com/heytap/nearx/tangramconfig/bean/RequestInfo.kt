/*
 * parse inspects a service method once by reflection and yields a RequestInfo; each call then
 * builds a QueryParams by running each parameter's handler on its argument. The return type is
 * unwrapped first from Observable, then from List, and what remains is the entity class.
 */
package com.heytap.nearx.tangramconfig.bean

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.handler.ParameterHandler
import com.heytap.nearx.tangramconfig.reactive.Observable
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/** What one service method asks for: config code, entity type, return shape and its parameter handlers. */
class RequestInfo private constructor(
    val configCode: String,
    val isReactive: Boolean,
    private val isList: Boolean,
    private val entityType: Class<*>,
    private val handlers: List<ParameterHandler<Any?>?>
) {
    /**
     * Handlers and args line up by index, so args needs one entry per method parameter; a
     * parameter without a handler is skipped.
     */
    fun queryParams(code: String, args: Array<Any?>): QueryParams =
        QueryParams(code, entityType, isList).also { params ->
            handlers.forEachIndexed { i, handler -> handler?.apply(params, args[i]) }
        }

    companion object {
        /**
         * A wildcard resolves to its first upper bound; type variables and generic arrays fall
         * back to Object.
         */
        private fun raw(type: Type): Class<*> = when (type) {
            is Class<*> -> type
            is ParameterizedType -> raw(type.rawType)
            is WildcardType -> raw(type.upperBounds[0])
            else -> Any::class.java
        }

        /**
         * A type with no type argument yields Object; for example, a raw List gives an Object
         * entity.
         */
        private fun argument(type: Type): Type = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java

        fun parse(config: CloudConfigCtrl, method: Method): RequestInfo {
            // For example, Observable<List<Foo>> sets reactive and list to true and leaves Foo as
            // the entity type.
            var type = method.genericReturnType
            val reactive = Observable::class.java.isAssignableFrom(raw(type))
            if (reactive) type = argument(type)
            val list = List::class.java.isAssignableFrom(raw(type))
            if (list) type = argument(type)
            val annotations = method.parameterAnnotations
            // Each annotation on a parameter goes to parseMethod, and the last result is kept even
            // when it is null; a parameter with no annotation gets no handler.
            val handlers = method.genericParameterTypes.mapIndexed { i, paramType ->
                annotations[i].map { config.parseMethod<Any?>(method, i, paramType, annotations[i], it) }.lastOrNull()
            }
            // The config code comes from the declaring interface through getConfigInfo, not from
            // the method.
            return RequestInfo(config.getConfigInfo(method.declaringClass).first, reactive, list, raw(type), handlers)
        }
    }
}
