package com.heytap.nearx.okhttp3

import java.io.IOException

fun interface Interceptor {
    @Throws(IOException::class)
    fun intercept(chain: Chain): Response

    interface Chain {
        fun request(): Request

        @Throws(IOException::class)
        fun proceed(request: Request): Response

        fun call(): Call

        /** The connection of the exchange, known only to network interceptors once connected. */
        fun connection(): Connection?

        fun connectTimeoutMillis(): Int

        fun readTimeoutMillis(): Int

        fun writeTimeoutMillis(): Int
    }
}
