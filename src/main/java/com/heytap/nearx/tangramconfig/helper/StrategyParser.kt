/*
 * Wraps a strategy JSON string; malformed JSON throws from the JSONObject constructor.
 */
package com.heytap.nearx.tangramconfig.helper

import org.json.JSONObject

/** 解析服务端下发的 "strategy"：{"backoffTime": 秒} */
class StrategyParser private constructor() {

    class Strategy(private val json: JSONObject) {
        /**
         * Gives 120 when backoffTime is absent or is not a number.
         */
        fun backoffTime(): Long = json.optLong("backoffTime", 120)
    }

    fun parse(json: String) = Strategy(JSONObject(json))

    companion object {
        val shared = StrategyParser()
    }
}
