package com.heytap.nearx.tangramconfig.info

/** Key of the ctrl instance cache: one instance per product id. */
data class CacheKey(val productId: String)
