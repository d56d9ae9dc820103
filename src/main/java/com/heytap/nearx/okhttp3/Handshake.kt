package com.heytap.nearx.okhttp3

/** The TLS handshake of a connection: version, cipher suite and certificates (Square's record). */
class Handshake internal constructor(internal val sq: okhttp3.Handshake) {
    override fun toString() = sq.toString()
}
