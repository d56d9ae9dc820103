/*
 * Records how long a QUIC attempt took and the names and messages of any exception and its cause,
 * serialized as JSON. Both methods always emit the cost, and emit the exception fields only when
 * is_ex_happen is set.
 */
package com.heytap.nearx.okhttp.extension.track.bean

import org.json.JSONObject

data class RaceQuicInfo(
        var quic_cost: Long = 0,
        var quic_ex_name: String? = "",
        var quic_ex_message: String? = "",
        var quic_ex_cause_name: String? = "",
        var quic_ex_cause_message: String? = "",
        var is_ex_happen: Boolean = false
) {

    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        // Each key is new on a fresh object, so accumulate stores plain values rather than arrays.
        // The cost goes in as text, so 120 becomes "120".
        jsonObject.accumulate("quic_cost", quic_cost.toString())
        if (is_ex_happen) {
            jsonObject.accumulate("quic_ex_name", quic_ex_name)
            jsonObject.accumulate("quic_ex_message", quic_ex_message)
            jsonObject.accumulate("quic_ex_cause_name", quic_ex_cause_name)
            jsonObject.accumulate("quic_ex_cause_message", quic_ex_cause_message)
        }
        return jsonObject
    }

    /**
     * Overrides the data-class default so that logging shows the JSON text.
     */
    override fun toString(): String {
        val jsonObject = JSONObject()
        jsonObject.accumulate("quic_cost", quic_cost.toString())
        if (is_ex_happen) {
            jsonObject.accumulate("quic_ex_name", quic_ex_name)
            jsonObject.accumulate("quic_ex_message", quic_ex_message)
            jsonObject.accumulate("quic_ex_cause_name", quic_ex_cause_name)
            jsonObject.accumulate("quic_ex_cause_message", quic_ex_cause_message)
        }
        return jsonObject.toString()
    }
}
