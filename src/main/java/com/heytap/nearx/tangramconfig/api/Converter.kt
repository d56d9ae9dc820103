/*
 * Converter maps an F to a T or null and may throw IOException, and ConverterFactory's base
 * createConverter returns null for every type pair.
 */
package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import java.io.IOException
import java.lang.reflect.Type

interface Converter<in F, out T> {

    @Throws(IOException::class)
    fun convert(value: F): T?

    open class TypeToken {

    }

    open class ConverterFactory {


        /**
         * Open so that a subclass can return a real converter; the base ignores all three
         * arguments.
         */
        @Suppress("UNUSED_PARAMETER")
        open fun <In, Out> createConverter(
            ctrl: CloudConfigCtrl,
            type: Type,
            returnType: Type
        ): Converter<In, Out>? {
            return null
        }
    }

}
