/*
 * Every read forwards to the wrapped Square headers. Equality and hash compare the wrapped value,
 * so two wrappers over equal headers are equal.
 */
package com.heytap.nearx.okhttp3

import okhttp3.Headers.Companion.toHeaders

/** The header fields of a message, in order; Square's Headers underneath. */
class Headers internal constructor(internal val sq: okhttp3.Headers) {
    val size: Int get() = sq.size

    operator fun get(name: String): String? = sq[name]
    fun values(name: String): List<String> = sq.values(name)
    fun names(): Set<String> = sq.names()
    fun name(index: Int): String = sq.name(index)
    fun value(index: Int): String = sq.value(index)

    override fun equals(other: Any?) = other is Headers && other.sq == sq
    override fun hashCode() = sq.hashCode()
    override fun toString() = sq.toString()

    companion object {
        @JvmStatic
        fun of(headers: Map<String, String>): Headers = Headers(headers.toHeaders())
    }
}
