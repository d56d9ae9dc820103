/*
 * Gives each non-blank productId one shared TimeoutsLogic, held only weakly, so a fresh one is
 * made once the old instance has been collected.
 */
package com.heytap.nearx.okhttp.extension.timeouts

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal object TimeoutsLogicCache {

    private val cache: ConcurrentHashMap<String, WeakReference<TimeoutsLogic>> by lazy {
        ConcurrentHashMap<String, WeakReference<TimeoutsLogic>> ()
    }

    operator fun get(productId: String): TimeoutsLogic {
        if (productId.isBlank()) {
            throw IllegalArgumentException("productId can not be blank!")
        }

        val weakReference = cache[productId]
        val timeoutsLogic = weakReference?.get()
        // Covers both an unseen id and a collected instance; the new entry overwrites the stale
        // one.
        if (timeoutsLogic == null) {
            val newLogic = TimeoutsLogic()
            cache[productId] = WeakReference(newLogic)
            return newLogic
        }
        return timeoutsLogic
    }
}
