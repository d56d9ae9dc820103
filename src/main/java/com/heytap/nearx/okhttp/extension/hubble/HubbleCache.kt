/*
 * Collects per-route network statistics in an in-memory map and saves them to the database through
 * HubbleDao on a single background thread. The statistics cover DNS, connect, header and call
 * counts, durations and cumulative latency buckets, and the map key is a hash of host, IP, ISP,
 * network type and method. Every event method first fetches or creates the entity through
 * checkAndCache, then changes its fields in place. Call failures, call successes, connect failures
 * and DNS failures also ask checkAndUpdateDataBase for a flush. A flush copies the map, clears it
 * and writes the copy, so later events start fresh entities; lastUpdateTime is shared by caller
 * threads and the executor thread.
 */
package com.heytap.nearx.okhttp.extension.hubble

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.util.ContextUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * description：提供内存的cache以及数据库的缓存方式,其中缓存作用是为了减少数据库的IO
 */
object HubbleCache {
    const val TAG = "HubbleLog"

    /**
     * Created lazily. getCacheMap hands out this same map, so outside code sees and can change the
     * entries the event methods update.
     */
    private val cache by lazy {
        ConcurrentHashMap<String, HubbleEntity>()
    }
    /**
     * Zero means no throttled flush has been timed yet. The executor sets it after each write, so
     * the 30-second window is measured from the end of the last write.
     */
    private var lastUpdateTime: Long = 0
    //子线程去做数据库操作
    private var cacheExecutor = ThreadPoolExecutor(
        1, 1, 60,
        TimeUnit.SECONDS, LinkedBlockingQueue(5000),
        CacheThreadFactory(), ThreadPoolExecutor.DiscardPolicy()
    )

    /**
     * Returns the live map, not a copy.
     */
    fun getCacheMap(): ConcurrentHashMap<String, HubbleEntity> {
        return cache
    }


    /**
     * 获取cache所存活的数据
     * @return
     */
    val cacheSize: Int
        get() = cache.size

    /**
     *管理数据库缓存
     *
     *
     * 两次更新数据库的间隔至少30秒，减少数据库大量的IO操作
     *
     * @param needUpdateNow 为true时需要检查距上次更新的时间间隔，为false时直接更新
     */
    private fun checkAndUpdateDataBase(needUpdateNow: Boolean, logger: Logger) {
        logger.debug(TAG, "HubbleCache: checkAndUpdateDataBase")
        // With needUpdateNow false (call failure or success) the interval check is skipped and
        // every such event flushes at once. With true (DNS or connect failure) flushes are
        // throttled.
        if (needUpdateNow) {
            val currentTime = System.currentTimeMillis()
            // The first throttled request only starts the clock. A first DNS failure therefore
            // never flushes; a later one flushes only after at least 30 s.
            if (lastUpdateTime == 0L) {
                logger.info(TAG, "HubbleCache: checkAndUpdateDataBase：No database cache for the first detection ")
                lastUpdateTime = currentTime
                return
            }
            // Example: last update at 10 000 ms and now 35 000 ms gives 25 000 < 30 000, so the
            // data stays in memory.
            if (currentTime - lastUpdateTime < 30 * 1000) {
                logger.info(TAG, "HubbleCache: checkAndUpdateDataBase： Not enough time interval")
                //无法满足立即更新的条件。
                return
            }
        }
        updateDatabase(logger)
    }


    /**
     * 执行更新数据库
     */
    @Synchronized
    private fun updateDatabase(logger: Logger) {
        logger.debug(TAG, "HubbleCache: updateDatabase cache.size = ${cache.size}")
        // Both checkAndCache overloads lock the same object as this method, so no new key can be
        // inserted between the copy and the clear. The writer thread then works on its own
        // snapshot while new events fill the emptied map.
        val updateCache = ConcurrentHashMap<String, HubbleEntity>(cache.size)
        updateCache.putAll(cache)
        cache.clear()
        // 开辟子线程工作,通过子线程方式执行操作
        cacheExecutor?.execute(Runnable {
            // Renames the worker on each task, replacing the name the thread factory gave it.
            Thread.currentThread().name = "HubbleCache"
            // If the DAO is null no rows are written, but lastUpdateTime is still stamped.
            val hubbleDao = HubbleDao.getDataBase(logger)
            for (entity in updateCache.values) {
                hubbleDao?.updateHubbleEntity(entity)
            }
            lastUpdateTime = System.currentTimeMillis()
        })
    }

    /**
     * 将key与HubbleEntity绑定到一起
     * @param network_type
     * @param isp
     * @param method
     * @param dest_ip
     * @param host
     * @return
     */
    fun getKeyAndCacheEntity(network_type: String, isp: String, method: String, dest_ip: String, host: String): String {
        // The five values are concatenated in the order host, dest_ip, isp, network_type, method
        // before hashing. Callers pass an empty dest_ip before an address is known, so the DNS
        // phase gets its own key.
        val key = ContextUtils.hash(host + dest_ip + isp + network_type + method)
        // Stores host, IP, ISP, network type and method on first sight. The key-only overload that
        // the event methods use would leave those fields unset.
        checkAndCache(key, network_type, isp, method, dest_ip, host)
        return key
    }

    /**
     * 检测当前是否存在对应的数据，否则创建新的数据到缓存中
     * @param key
     */
    @Synchronized
    private fun checkAndCache(key: String, logger: Logger): HubbleEntity? {
        // Used by every event method. If a flush has cleared the key since getKeyAndCacheEntity
        // ran, a new entity is created that holds only the key and none of the route fields.
        val entity: HubbleEntity?
        if (!cache.containsKey(key)) {
            logger.warn(TAG, "HubbleCache: checkAndCache !cache.containsKey(key) key = $key")
            entity = HubbleEntity()
            entity.key = key
            cache[key] = entity
        } else {
            entity = cache[key]
        }
        return entity
    }

    /**
     * 检测当前是否存在对应的数据，否则创建新的数据到缓存中
     * @param key
     */
    @Synchronized
    private fun checkAndCache(
        key: String,
        network_type: String,
        isp: String,
        method: String,
        dest_ip: String,
        host: String
    ): HubbleEntity? {
        // An existing entry is returned unchanged, and its route fields are never overwritten.
        val entity: HubbleEntity?
        if (!cache.containsKey(key)) {
            entity = HubbleEntity()
            entity.key = key
            entity.network_type = network_type
            entity.isp = isp
            entity.method = method
            entity.dest_ip = dest_ip
            entity.host = host
            cache[key] = entity
        } else {
            entity = cache[key]
        }
        return entity
    }

    /**
     * 当调用失败的时候，执行该方法
     * @param key
     */
    fun onCallFail(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onCallFail key = $key")
        val entity = checkAndCache(key, logger)
        // Raises only call_cnt, so call_cnt minus call_suc_cnt gives the number of failed calls.
        entity?.let { it.call_cnt++ }
        //一旦有失败就触发更新数据库
        checkAndUpdateDataBase(false, logger)
    }


    /**
     * 当调用成功的时候，执行该方法
     * @param key
     */
    fun onCallSuc(key: String, time: Long, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onCallSuc key = $key")
        val entity = checkAndCache(key, logger)
        if (entity != null) {
            entity.call_cnt++
            entity.call_suc_cnt++
            entity.call_tm += time
            // The buckets are cumulative. A 400 ms call raises the 500 ms, 1 s and 3 s counters
            // but not the 300 ms one, and a call over 3000 ms raises none.
            if (time <= 300) {
                entity.call_300ms_cnt++
                entity.call_500ms_cnt++
                entity.call_1s_cnt++
                entity.call_3s_cnt++

            } else if (time <= 500) {
                entity.call_500ms_cnt++
                entity.call_1s_cnt++
                entity.call_3s_cnt++

            } else if (time <= 1000) {
                entity.call_1s_cnt++
                entity.call_3s_cnt++

            } else if (time <= 3000) {
                entity.call_3s_cnt++
            }
            checkAndUpdateDataBase(false, logger)
        }
    }

    /**
     * 当连接失败的时候，执行该方法
     * @param key
     */
    fun onConnectFail(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onConnectFail key = $key")
        val entity = checkAndCache(key, logger)
        entity?.let { it.connect_fail_cnt++ }
        // Throttled flush: data is written only if 30 s have passed since the last update.
        checkAndUpdateDataBase(true, logger)
    }


    /**
     * 当连接开始的时候，执行该方法
     * @param key
     */
    fun onConnectStart(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onConnectStart key = $key")
        val entity = checkAndCache(key, logger)
        entity?.let { it.connect_cnt++ }
    }

    /**
     * 当连接成功的时候，执行该方法
     * @param key
     * @param time
     */
    fun onConnectSuc(key: String, time: Long, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onConnectSuc key = $key")
        val entity = checkAndCache(key, logger)
        if (entity != null) {
            entity.connect_suc_cnt++
            entity.connect_tm += time
            // Any time larger than the stored maximum replaces it.
            if (entity.connect_max_tm < time) {
                entity.connect_max_tm = time
            }
            // A stored minimum of 0 counts as unset, so the first sample becomes the minimum.
            if (entity.connect_min_tm == 0L || entity.connect_min_tm > time) {
                entity.connect_min_tm = time
            }

            // Uses the same cumulative buckets as onCallSuc. For example, 800 ms raises
            // connect_1s_cnt and connect_3s_cnt.
            if (time <= 300) {
                entity.connect_300ms_cnt++
                entity.connect_500ms_cnt++
                entity.connect_1s_cnt++
                entity.connect_3s_cnt++

            } else if (time <= 500) {
                entity.connect_500ms_cnt++
                entity.connect_1s_cnt++
                entity.connect_3s_cnt++

            } else if (time <= 1000) {
                entity.connect_1s_cnt++
                entity.connect_3s_cnt++

            } else if (time <= 3000) {
                entity.connect_3s_cnt++
            }
        }
    }

    /**
     * 记录使用0RTT的会话
     * @param key
     */
    fun onConnect0RTT(key: String, logger: Logger) {
        // Does not log or flush; it only raises connect_session_cnt.
        val entity = checkAndCache(key, logger)
        entity?.let { it.connect_session_cnt++ }
    }

    /**
     * 当dns失败的时候，执行该方法
     * @param key
     */
    fun onDnsFail(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onDnsFail key = $key")
        val entity = checkAndCache(key, logger)
        entity?.let { it.dns_fail_cnt++ }
        checkAndUpdateDataBase(true, logger)
    }

    /**
     * 当请求dns开始的时候，执行该方法
     * @param key
     */
    fun onDnsStart(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onDnsStart key = $key")
        val entity = checkAndCache(key, logger)
        entity?.let { it.dns_cnt++ }
    }

    /**
     * 当dns成功的时候，执行该方法
     * @param key
     * @param time
     */
    fun onDnsSuc(key: String, time: Long, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onDnsSuc key = $key")
        val entity = checkAndCache(key, logger)
        if (entity != null) {
            entity.dns_suc_cnt++
            entity.dns_tm += time
            if (entity.dns_max_tm < time) {
                entity.dns_max_tm = time
            }

            // Same rule as for connect: a minimum of 0 counts as unset and takes the first sample.
            if (entity.dns_min_tm == 0L || entity.dns_min_tm > time) {
                entity.dns_min_tm = time
            }
        }
    }

    /**
     * 当请求header开始的时候
     * @param key
     */
    fun onHeaderStart(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onHeaderStart key = $key")
        val entity = checkAndCache(key, logger)
        entity?.let { it.header_cnt++ }
    }

    /**
     * 当请求header成功的时候
     * @param key
     * @param time
     */
    fun onHeaderSuc(key: String, time: Long, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onHeaderSuc key = $key")
        val entity = checkAndCache(key, logger)
        if (entity != null) {
            // Only the total header time is kept, with no maximum, minimum or buckets.
            entity.header_suc_cnt++
            entity.header_tm += time
        }
    }

    private class CacheThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            // The name includes the new thread's id, so each pool thread gets a distinct name.
            thread.name = java.lang.String.format("%s-%d", "HubbleCacheThreadPool", thread.id)
            return thread
        }
    }
}
