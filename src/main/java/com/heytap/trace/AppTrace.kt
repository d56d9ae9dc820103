package com.heytap.trace

/** Sampling and upload of trace spans. */
interface AppTrace {
    /** Percentage of requests traced, null when there is no setting. */
    fun samplingRate(): Int?

    fun upload(span: TraceSpan)
}
