/*
 * Holds the app running detection switch and its scoring weights as strings, with defaults for
 * when no config is given. json2Entry overwrites every field from a JSON object with the same
 * keys, and toString writes those six keys back out as JSON. The two sets of weights are kept as
 * text, so callers must parse them into numbers themselves.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import org.json.JSONObject

data class AppRunningDetectEntity(
        @FieldIndex(index = 1) var enable: String = "1",
        @FieldIndex(index = 2) var pingScoreWeights: String = "0.2",
        @FieldIndex(index = 3) var httpCallScoreWeights: String = "0.4",
        @FieldIndex(index = 4) var systemScoreWeights: String = "0.4",
        @FieldIndex(index = 5) var rttWeights: String = "0.7",
        @FieldIndex(index = 6) var lossRateWeights: String = "0.3"
) {
    companion object {
        /**
         * 反射转化接口
         */
        @Throws(Exception::class)
        @JvmStatic
        fun json2Entry(json: JSONObject): AppRunningDetectEntity {
            val entity = AppRunningDetectEntity()
            json.apply {
                // Each getString throws if its key is missing, so the whole conversion fails
                // instead of falling back to that field's default.
                entity.enable = getString("enable")
                entity.pingScoreWeights = getString("pingScoreWeights")
                entity.httpCallScoreWeights = getString("httpCallScoreWeights")
                entity.systemScoreWeights = getString("systemScoreWeights")
                entity.rttWeights = getString("rttWeights")
                entity.lossRateWeights = getString("lossRateWeights")
            }
            return entity
        }
    }

    override fun toString(): String {
        val json = JSONObject()
        // These keys match the ones json2Entry reads, so this output can be parsed back into an
        // equal entity.
        json.accumulate("enable", enable)
        json.accumulate("pingScoreWeights", pingScoreWeights)
        json.accumulate("httpCallScoreWeights", httpCallScoreWeights)
        json.accumulate("systemScoreWeights", systemScoreWeights)
        json.accumulate("rttWeights", rttWeights)
        json.accumulate("lossRateWeights", lossRateWeights)
        return json.toString()
    }

}
