/*
 * Both accessors return the same EntityConverter.factory, so they give one and the same converter
 * factory.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.api.Converter
import com.heytap.nearx.tangramconfig.convert.EntityConverter

object DefaultConverters {
    @JvmStatic
    fun converterFactory(): Converter.ConverterFactory = EntityConverter.factory

    @JvmStatic
    fun entityConverterFactory(): Converter.ConverterFactory = EntityConverter.factory
}
