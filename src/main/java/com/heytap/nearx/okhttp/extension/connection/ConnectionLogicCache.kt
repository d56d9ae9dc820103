/*
 * Hands out one ConnectionConfigLogic per non-blank productId and holds it only weakly, so once
 * nobody else references it a new instance is built and cached again on the next call.
 */
package com.heytap.nearx.okhttp.extension.connection

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * 按 productId 缓存连接配置逻辑，使用弱引用持有.
 */
object ConnectionLogicCache {

    private val cache: ConcurrentHashMap<String, WeakReference<ConnectionConfigLogic>> by lazy {
        ConcurrentHashMap<String, WeakReference<ConnectionConfigLogic>>()
    }

    @Synchronized
    fun get(productId: String): ConnectionConfigLogic {
        require(productId.isNotBlank()) { "productId can not be blank!" }
        val value = cache[productId]?.get()
        return value ?: ConnectionConfigLogic().also {
            cache.put(productId, WeakReference(it))
        }
    }

}
