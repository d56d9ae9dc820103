/*
 * Hands out one HubbleConfigLogic per non-blank productId, held only by weak reference, and
 * creates a fresh one whenever none is cached or the old one was collected.
 */
package com.heytap.nearx.okhttp.extension.hubble.cloudconfig

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * 按 productId 以弱引用缓存 HubbleConfigLogic 实例
 */
object HubbleLogicCache {
    private val cache by lazy { ConcurrentHashMap<String, WeakReference<HubbleConfigLogic>>() }

    operator fun get(productId: String): HubbleConfigLogic {
        if (productId.isBlank()) {
            throw IllegalArgumentException("productId can not be blank!")
        }

        // Null both for an unseen productId and for one whose instance was garbage-collected.
        var configLogic = cache[productId]?.get()

        if (configLogic == null) {

            configLogic = HubbleConfigLogic()
            cache[productId] = WeakReference(configLogic)
        }
        // The caller's strong reference is what keeps this cache entry alive.
        return configLogic

    }


}
