package com.heytap.nearx.okhttp3.internal.connection

import java.io.IOException

/** One connect attempt of a race: reports success through [Callback.onResult], throws on failure. */
internal interface RaceTask {
    @Throws(IOException::class)
    fun execute(callback: Callback)
}
