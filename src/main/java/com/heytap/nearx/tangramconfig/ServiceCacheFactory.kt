/*
 * Supplies thread-safe maps from CacheKey to weak references of CloudConfigCtrl; invoking the
 * object and calling createCache each return a new empty map.
 */
package com.heytap.nearx.tangramconfig

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import com.heytap.nearx.tangramconfig.info.CacheKey

internal object ServiceCacheFactory : () -> ConcurrentHashMap<CacheKey, WeakReference<CloudConfigCtrl>> {
    override fun invoke(): ConcurrentHashMap<CacheKey,WeakReference<CloudConfigCtrl>> = createCache()
    fun createCache(): ConcurrentHashMap<CacheKey,WeakReference<CloudConfigCtrl>> = ConcurrentHashMap()

}
