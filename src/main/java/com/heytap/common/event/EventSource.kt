package com.heytap.common.event

/** The call an event comes from, seen through its request tags. */
interface EventSource {
    fun <T> tag(type: Class<out T>): T?
}
