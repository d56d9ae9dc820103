package com.heytap.nearx.tangramconfig.cache

typealias CacheKey = com.heytap.nearx.tangramconfig.info.CacheKey
