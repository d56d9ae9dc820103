package com.heytap.nearx.okhttp3.internal

import com.heytap.nearx.okhttp3.Response

/** Reaches builder state from the internal packages. */
open class Internal {
    open fun code(responseBuilder: Response.Builder): Int = responseBuilder.code

    companion object {
        @JvmField
        var instance = Internal()
    }
}
