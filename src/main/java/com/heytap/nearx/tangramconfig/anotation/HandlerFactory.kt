package com.heytap.nearx.tangramconfig.anotation

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.handler.ParameterHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/** Turns an annotated service-method parameter into the handler that writes it into the query. */
interface HandlerFactory {
    fun supports(annotation: Annotation): Boolean

    fun <T> parseParameter(
        config: CloudConfigCtrl,
        method: Method,
        index: Int,
        type: Type,
        annotations: Array<out Annotation>,
        annotation: Annotation
    ): ParameterHandler<T>?
}
