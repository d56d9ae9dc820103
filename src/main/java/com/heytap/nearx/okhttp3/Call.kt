/*
 * A request ready to run; execute blocks and may throw IOException.
 */
package com.heytap.nearx.okhttp3

import java.io.IOException

interface Call {
    fun request(): Request

    @Throws(IOException::class)
    fun execute(): Response
}
