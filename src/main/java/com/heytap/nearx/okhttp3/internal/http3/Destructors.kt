package com.heytap.nearx.okhttp3.internal.http3

import com.heytap.nearx.net.quic.QuicHelper

/** Frees a native QUIC connection. */
internal class ConnectionDestructor(private val connection: Long) : Runnable {
    override fun run() = QuicHelper.closeConnection(connection)
}

/** Frees a native stream once its [Http3Stream] is unreachable; holds only the id. */
internal class StreamDestructor(private val stream: Long) : Runnable {
    override fun run() = QuicHelper.freeStream(stream)
}
