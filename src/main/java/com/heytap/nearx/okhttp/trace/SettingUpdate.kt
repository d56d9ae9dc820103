package com.heytap.nearx.okhttp.trace

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.reactive.Observable

/** Cloud trace setting: percentage of requests traced, and whether spans are uploaded (1) or not (0). */
data class TraceSettingEntity(
    @FieldIndex(index = 1)
    val sampleRatio: Int = 100,
    @FieldIndex(index = 2)
    val uploadSwitch: Int = 1
)

/** Cloud config service of the trace setting (config code from AppTraceConfig). */
interface SettingUpdate {
    fun getSettingOb(): Observable<TraceSettingEntity>
}
