/*
 * Ties each config type to the provider that owns its local data, with a factory contract narrowed
 * to return DataProvider.
 */
package com.heytap.nearx.tangramconfig.api

import android.content.Context
import com.heytap.nearx.tangramconfig.bean.ConfigTrace

/** Owns the local data of one config code (one implementation per config type). */
interface DataProvider<T : Any> : ConfigChangeListener<T> {

    interface Factory<T : Any> : ConfigChangeListener.ConfigFactory<T> {
        override fun create(context: Context, configInfo: ConfigTrace): DataProvider<T>
    }

    companion object {
        private val DEFAULT = object : Factory<Any> {
            // Delegates to ConfigChangeListener.factory and casts its result; the cast throws
            // ClassCastException when that factory builds anything other than a DataProvider.
            override fun create(context: Context, configInfo: ConfigTrace) =
                ConfigChangeListener.factory.create(context, configInfo) as DataProvider<Any>
        }

        @JvmStatic
        fun defaultFactory(): Factory<*> = DEFAULT
    }
}
