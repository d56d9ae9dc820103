package com.heytap.nearx.okhttp3

import com.heytap.common.a.NetworkType

/** Where a request goes: its origin, and the network channel its sockets are bound to. */
class Address(val url: HttpUrl, @Volatile var network: NetworkType = NetworkType.DEFAULT) {
    fun url(): HttpUrl = url

    /**
     * Equality uses scheme, host and port only. The network is mutable and left out, so changing
     * it never changes equality or the hash.
     */
    override fun equals(other: Any?) = other is Address && other.url.scheme == url.scheme &&
        other.url.host == url.host && other.url.port == url.port

    override fun hashCode() = (url.scheme.hashCode() * 31 + url.host.hashCode()) * 31 + url.port

    override fun toString() = "Address{${url.host}:${url.port}, network=$network}"
}
