/*
 * Returns one TlsConfigLogic per non-blank productId, holding it only weakly so it can be
 * collected once unused elsewhere and rebuilt on the next lookup.
 */
package com.heytap.nearx.okhttp.extension.tlsreuse

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object TlsConfigCache {
    private val cache: ConcurrentHashMap<String, WeakReference<TlsConfigLogic>> by lazy {
        ConcurrentHashMap<String, WeakReference<TlsConfigLogic>>()
    }

    @Synchronized
    operator fun get(productId: String): TlsConfigLogic {
        if (productId.isBlank()) {
            throw IllegalArgumentException("productId can not be blank!")
        }
        var appLogicRef = cache[productId]
        var tlsLogic = appLogicRef?.get()
        // Both a missing entry and a collected referent land here, and the stale reference is
        // replaced.
        if (tlsLogic == null) {
            tlsLogic = TlsConfigLogic()
            cache[productId] = WeakReference(tlsLogic)
        }
        return tlsLogic
    }
}
