/*
 * Keeps one RetryLogic per non-blank productId, held weakly so the garbage collector can reclaim
 * it once nothing else uses it.
 */
package com.heytap.nearx.okhttp.extension.retry

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object RetryLogicCache {

    private val cache by lazy {
        ConcurrentHashMap<String, WeakReference<RetryLogic>>()
    }

    fun get(productId: String): RetryLogic {
        if (productId.isBlank()) throw IllegalArgumentException("productId can not be blank!")
        // If the entry is missing or its reference was cleared, a new instance is created and
        // overwrites the entry.
        return cache[productId]?.get()
            ?: RetryLogic().apply {
                cache[productId] = WeakReference(this)
            }

    }
}
