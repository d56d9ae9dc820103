/*
 * Holds the app background detection switch and two score weights as strings, with defaults for
 * when no config is given. json2Entry builds an instance from a JSON object, and toString writes
 * the same three keys back out as JSON.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import org.json.JSONObject

data class AppBackGroundRunningDetectEntity(
        @FieldIndex(index = 1) var enable: String = "1",
        @FieldIndex(index = 2) var pingScoreWeights: String = "0.4",
        @FieldIndex(index = 3) var systemScoreWeights: String = "0.6"
) {
    companion object {
        /**
         * 反射转化接口
         */
        @Throws(Exception::class)
        @JvmStatic
        fun json2Entry(json: JSONObject): AppBackGroundRunningDetectEntity {
            val entity = AppBackGroundRunningDetectEntity()
            json.apply {
                // getString throws if a key is absent, so one missing field fails the whole
                // conversion rather than keeping its default.
                entity.enable = getString("enable")
                entity.pingScoreWeights = getString("pingScoreWeights")
                entity.systemScoreWeights = getString("systemScoreWeights")
            }
            return entity
        }
    }

    override fun toString(): String {
        val json = JSONObject()
        // On a fresh object, accumulate just stores each value, and the keys match json2Entry so
        // the output parses back.
        json.accumulate("enable", enable)
        json.accumulate("pingScoreWeights", pingScoreWeights)
        json.accumulate("systemScoreWeights", systemScoreWeights)
        return json.toString()
    }

}
