package com.heytap.nearx.okhttp3

/** The protocol of an exchange; [toString] gives its ALPN id. */
enum class Protocol(private val protocol: String) {
    HTTP_1_0("http/1.0"),
    HTTP_1_1("http/1.1"),
    HTTP_2("h2"),
    H2_PRIOR_KNOWLEDGE("h2_prior_knowledge"),
    HTTP_3("h3");

    override fun toString() = protocol

    companion object {
        @JvmStatic
        fun get(protocol: String): Protocol =
            values().firstOrNull { it.protocol == protocol } ?: throw java.io.IOException("Unexpected protocol: $protocol")
    }
}
