package com.heytap.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

/** In-memory cache of key to values, shared by the clients that use [executor]. */
class CacheCore<T> private constructor(val executor: ExecutorService) {
    private val cache = ConcurrentHashMap<String, List<T>>()

    fun get(key: String): List<T>? = cache[key]

    fun put(key: String, value: List<T>) {
        cache[key] = value
    }

    companion object {
        @JvmStatic
        fun <T> create(executor: ExecutorService): CacheCore<T> = CacheCore(executor)
    }
}
