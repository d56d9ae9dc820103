package com.heytap.common.bean

/** Caller-given label of a request, put on it as a tag. */
class RequestTag(private val value: String?) {
    fun value(): String? = value
}
