package com.heytap.nearx.okhttp3.internal.connection

/** Where a [RaceTask] reports its connection; false means the race is already won by the other task. */
internal interface Callback {
    fun onResult(result: ResultTask): Boolean
}
