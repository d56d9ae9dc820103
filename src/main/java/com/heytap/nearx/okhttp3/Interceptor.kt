/*
 * intercept gets a chain, may call proceed to pass a request onward, and returns a response; Chain
 * also exposes the call and the client's timeouts.
 */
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

        fun readTimeoutMillis(): Int

        fun writeTimeoutMillis(): Int
    }
}
