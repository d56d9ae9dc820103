/*
 * Suppresses repeated update requests. filter records each accepted name list as a KeyListMatcher
 * and returns null when a recorded matcher already covers the list, so only uncovered lists are
 * passed on. removeTimedOut drops matchers older than five seconds, and remove drops the matchers
 * that cover a given list.
 */
package com.heytap.nearx.tangramconfig.task

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import java.util.concurrent.CopyOnWriteArrayList

class TaskFilter internal constructor(ctrl: CloudConfigCtrl) {
    /**
     * This is a 5000 ms age limit, compared with each matcher's createdAt in removeTimedOut.
     */
    private val timeoutMillis = 5 * 1000
    private val logger = ctrl.logger
    private val tasks = CopyOnWriteArrayList<KeyListMatcher>()

    /**
     * Returns the non-empty names to request, or null when a pending task already covers them.
     */
    @Synchronized
    fun filter(args: List<String>): List<String>? {
        if (args.isEmpty()) {
            return null
        }
        try {
            log("开始过滤 $args 信息")
            // Null and empty names are dropped first. An input made only of empty names leaves ret
            // empty, and that empty list still goes through the coverage check.
            return args.filter { !it.isNullOrEmpty() }.let { output ->
                val ret = CopyOnWriteArrayList<String>()
                output.forEach { ret.add(it) }
                if (tasks.size > 0) {
                    // Any recorded matcher covering ret means a pending task exists, so null is
                    // returned and nothing new is recorded.
                    val isExists = tasks.any { it.covers(ret) }
                    if (isExists) {
                        log("已经存在 $args 任务")
                        return null
                    } else {
                        tasks.add(KeyListMatcher(ret))
                        log("新增加筛选 $ret 任务")
                        ret.toList()
                    }
                } else {
                    val value = KeyListMatcher(ret)
                    tasks.add(value)
                    log("新增加 $args 任务")
                    // Stale entries are purged only on this branch, that is, only when no matcher
                    // was recorded before this call.
                    removeTimedOut()
                    val res = CopyOnWriteArrayList<String>()
                    args.filter { !it.isNullOrEmpty() }.forEach { res.add(it) }
                    log("新增加过滤 ${res.toList()} 任务")
                    res.toList()
                }
            }
        } catch (e: Throwable) {
            log("未处理 $e 任务")
            log("未处理 $args 任务")
            return args
        }
    }

    fun removeTimedOut() {
        if (tasks != null && tasks.size > 0) {
            try {
                // Iterating a CopyOnWriteArrayList walks a snapshot, so removing entries inside
                // the loop does not throw. For example, createdAt 1000 and a current time of 7000
                // give an age of 6000, which is over 5000, so the entry is removed.
                for (task in tasks) {
                    val millis = System.currentTimeMillis()
                    val timeout = timeoutMillis
                    if ((millis - task.createdAt) > timeout) {
                        log("清除超时 $task 任务")
                        tasks.remove(task)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }



    /**
     * This removes every matcher that covers args, and any exception raised along the way is
     * swallowed.
     */
    fun remove(args: List<String>) {
        if (tasks != null && tasks.size > 0) {
            try {
                val input = CopyOnWriteArrayList<String>() .apply { addAll(args)  }
                for (task in tasks) {
                    if (task.covers(input)) {
                        log("清除 $args 任务")
                        tasks.remove(task)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }


    private fun log(msg: Any?, tag: String = "DataSource") {
        logger.debug(tag, "$msg")
    }
}
