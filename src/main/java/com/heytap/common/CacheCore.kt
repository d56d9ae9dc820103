package com.heytap.common

import java.util.concurrent.ExecutorService

/** Cache shared by the clients that use [executor]. */
class CacheCore<T> private constructor(val executor: ExecutorService) {
    companion object {
        @JvmStatic
        fun <T> create(executor: ExecutorService): CacheCore<T> = CacheCore(executor)
    }
}
