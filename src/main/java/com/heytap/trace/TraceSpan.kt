/*
 * Holds one traced request: its id and level, a start time taken when the object is created, an
 * end time that stays 0 until set, and a result. Tags keep their insertion order, and adding a key
 * again replaces its value.
 */
package com.heytap.trace

import com.heytap.common.util.TimeUtil

/**
 * One traced request: its id, sampling level, times, url, tags and result.
 */
class TraceSpan(val traceId: String?, val level: String?) {
    val startTime: Long = TimeUtil.currentTime()
    var endTime: Long = 0
    var caller: String = ""
    var result: String = ""
    var error: String? = null
    private var url: String? = null
    private val tags = LinkedHashMap<String, String>()

    fun setUrl(url: String) {
        this.url = url
    }

    fun getUrl(): String? = url

    fun addTag(key: String, value: String) {
        tags[key] = value
    }

    override fun toString() =
        "TraceSpan(traceId=$traceId, level=$level, url=$url, caller=$caller, start=$startTime, end=$endTime, result=$result, error=$error, tags=$tags)"
}
