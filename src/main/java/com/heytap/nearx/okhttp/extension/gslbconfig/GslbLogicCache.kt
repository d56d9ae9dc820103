/*
 * Hands out one GslbLogic per non-blank product id, holding each only weakly, so an instance is
 * reused while something else keeps it alive and is rebuilt after it has been collected.
 */
package com.heytap.nearx.okhttp.extension.gslbconfig

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object GslbLogicCache {

    private val cache: ConcurrentHashMap<String, WeakReference<GslbLogic>> by lazy {
        ConcurrentHashMap<String, WeakReference<GslbLogic>>()
    }

    operator fun get(productId: String): GslbLogic {
        if (productId.isNotBlank()) {
            val weakReference = cache[productId]
            var logic = weakReference?.get()
            // Null covers both an absent key and a reference cleared by garbage collection; either
            // way a new instance replaces the entry.
            if (logic == null) {
                logic = GslbLogic()
                cache[productId] = WeakReference(logic)
            }
            return logic
        } else {
            throw IllegalArgumentException("productId can not be blank!")
        }
    }

}
