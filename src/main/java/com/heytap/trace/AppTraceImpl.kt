package com.heytap.trace

import com.heytap.nearx.okhttp.trace.TraceSettingStore

/**
 * Sampling rate from the cloud-controlled [TraceSettingStore]; spans go to the app's uploader.
 */
class AppTraceImpl(private val store: TraceSettingStore, private val config: AppTraceConfig) : AppTrace {
    override fun samplingRate(): Int? = store.samplingRate()

    override fun upload(span: TraceSpan) {
        if (store.isUploadEnabled()) config.uploader?.invoke(span)
    }
}
