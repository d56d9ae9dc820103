package com.heytap.nearx.okhttp3

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** A parsed http or https URL; the parsing is Square's. */
class HttpUrl internal constructor(internal val sq: okhttp3.HttpUrl) {
    val scheme: String get() = sq.scheme
    val host: String get() = sq.host
    val port: Int get() = sq.port
    val encodedPath: String get() = sq.encodedPath

    fun scheme(): String = scheme
    fun host(): String = host
    fun port(): Int = port
    fun encodedPath(): String = encodedPath

    /** The URL that [link] names relative to this one, or null if it is not a well-formed http(s) URL. */
    fun resolve(link: String): HttpUrl? = sq.resolve(link)?.let { HttpUrl(it) }

    override fun equals(other: Any?) = other is HttpUrl && other.sq == sq
    override fun hashCode() = sq.hashCode()
    override fun toString() = sq.toString()

    companion object {
        @JvmStatic
        fun parse(url: String): HttpUrl? = url.toHttpUrlOrNull()?.let { HttpUrl(it) }

        @JvmStatic
        fun defaultPort(scheme: String): Int = okhttp3.HttpUrl.defaultPort(scheme)
    }
}
