package com.heytap.nearx.tangramconfig

import com.heytap.nearx.tangramconfig.cache.CacheKey
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal object ServiceCacheFactory : () -> ConcurrentHashMap<CacheKey, WeakReference<CloudConfigCtrl>> {
    override fun invoke(): ConcurrentHashMap<CacheKey,WeakReference<CloudConfigCtrl>> = createCache()
    fun createCache(): ConcurrentHashMap<CacheKey,WeakReference<CloudConfigCtrl>> = ConcurrentHashMap()

}
