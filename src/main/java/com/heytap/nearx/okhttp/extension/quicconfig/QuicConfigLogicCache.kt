/*
 * Hands out one QuicConfigLogic per product id, held weakly, so an unused instance can be
 * collected and a fresh one built on the next call.
 */
package com.heytap.nearx.okhttp.extension.quicconfig

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object QuicConfigLogicCache {
    private val cache by lazy { ConcurrentHashMap<String, WeakReference<QuicConfigLogic>>() }

    fun get(productId: String): QuicConfigLogic {
        // Empty or whitespace-only ids are rejected before any lookup.
        if (productId.isBlank()) {
            throw IllegalArgumentException("productId can not be blank!")
        }

        var logic = cache[productId]?.get()
        if (logic == null) {
            logic = QuicConfigLogic()
            cache[productId] = WeakReference(logic)
        }

        return logic
    }

}
