/*
 * Wraps Square's MediaType. parse returns null instead of throwing for a malformed string, and
 * equality and hashing are those of the wrapped value.
 */
package com.heytap.nearx.okhttp3

import okhttp3.MediaType.Companion.toMediaTypeOrNull

/** A content type such as `text/plain; charset=utf-8`. */
class MediaType internal constructor(internal val sq: okhttp3.MediaType) {
    override fun equals(other: Any?) = other is MediaType && other.sq == sq
    override fun hashCode() = sq.hashCode()
    override fun toString() = sq.toString()

    companion object {
        @JvmStatic
        fun parse(string: String): MediaType? = string.toMediaTypeOrNull()?.let { MediaType(it) }
    }
}
