/*
 * Keeps one WeakNetLogic per non-blank product id. Each instance is held only through a
 * WeakReference, so once collected, the next get builds a fresh instance without in-memory state
 * or subscriptions.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * 弱网信息管理类
 * 此类通过提供应用标识作为唯一标识符，用于实现弱网信息的集中管理
 */
object WeakNetLogicCache {

    private val cache: ConcurrentHashMap<String, WeakReference<WeakNetLogic>> by lazy {
        ConcurrentHashMap<String, WeakReference<WeakNetLogic>>()
    }

    @Synchronized
    fun get(productId: String): WeakNetLogic {
        if (productId.isBlank()) throw IllegalArgumentException("productId can not be blank!")
        return cache[productId]?.get() ?: WeakNetLogic().also {
            cache[productId] = WeakReference(it)
        }
    }
}
