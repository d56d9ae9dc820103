/*
 * Holds one timeout setting whose fields carry FieldIndex positions 1 to 8, and turns it into JSON
 * text and back. toString writes each field under its own property name, with numbers as strings,
 * and json2Entry reads those same keys, so a record can round-trip through its string form.
 */
package com.heytap.nearx.okhttp.extension.timeouts

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import org.json.JSONObject

/**
 * 超时数据
 */
data class TimeoutsEntity(
    @field:FieldIndex(index = 1)
    var enable: Int = 0,
    @field:FieldIndex(index = 2)
    var name: String = "connectTimeout",
    @field:FieldIndex(index = 3)
    var protocol: String = "tcp",
    @field:FieldIndex(index = 4)
    var timeout: Int = 10_000,
    @field:FieldIndex(index = 5)
    var timeout1: Int = 0,
    @field:FieldIndex(index = 6)
    var timeout2: Int = 0,
    @field:FieldIndex(index = 7)
    var timeout3: Int = 0,
    @field:FieldIndex(index = 8)
    var algorithm: Int = 1
) {
    override fun toString(): String {
        val jsonObject = JSONObject().apply {
            // On a fresh object accumulate acts as put, since each key is added only once.
            this.accumulate("enable", enable.toString())
            this.accumulate("name", name)
            this.accumulate("protocol", protocol)
            this.accumulate("timeout", timeout.toString())
            this.accumulate("timeout1", timeout1.toString())
            this.accumulate("timeout2", timeout2.toString())
            this.accumulate("timeout3", timeout3.toString())
            this.accumulate("algorithm", algorithm.toString())
        }
        return jsonObject.toString()
    }

    companion object {
        /**
         * Lets Java callers write TimeoutsEntity.json2Entry(o) without the Companion qualifier.
         */
        @JvmStatic
        fun json2Entry(o: JSONObject): TimeoutsEntity {
            // Every default here is overwritten; a missing key makes getInt or getString throw
            // JSONException rather than keep the default.
            val ret = TimeoutsEntity()
            with(ret) {
                this.enable = o.getInt("enable")
                this.name = o.getString("name")
                this.protocol = o.getString("protocol")
                this.timeout = o.getInt("timeout")
                this.timeout1 = o.getInt("timeout1")
                this.timeout2 = o.getInt("timeout2")
                this.timeout3 = o.getInt("timeout3")
                this.algorithm = o.getInt("algorithm")
            }
            return ret
        }
    }
}
