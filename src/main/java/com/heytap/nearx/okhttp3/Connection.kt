/*
 * Exposes a connection's route and its negotiated protocol.
 */
package com.heytap.nearx.okhttp3

interface Connection {
    fun route(): Route

    fun protocol(): Protocol
}
