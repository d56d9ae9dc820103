/*
 * Returns one shared TraceSettingStore per non-blank product id, building a new one when none is
 * cached or when the cached one has been garbage collected.
 */
package com.heytap.nearx.okhttp

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.trace.TraceSettingStore
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one [TraceSettingStore] per product id, held through weak references.
 */
object TraceSettingCache {

    private val cache: ConcurrentHashMap<String, WeakReference<TraceSettingStore>> by lazy {
        ConcurrentHashMap<String, WeakReference<TraceSettingStore>>()
    }

    /**
     * Synchronized so concurrent callers for the same id get the same store; the logger is only
     * used when a new store is built.
     */
    @Synchronized
    fun get(productId: String, logger: Logger?): TraceSettingStore {
        require(productId.isNotBlank()) {
            "productId can not be blank!"
        }
        var traceSetting = cache[productId]?.get()
        if (traceSetting == null) {
            traceSetting = TraceSettingStore(logger)
            // A cleared weak reference is simply overwritten here; entries are never removed from
            // the map.
            cache[productId] = WeakReference(traceSetting)
        }
        return traceSetting
    }
}
