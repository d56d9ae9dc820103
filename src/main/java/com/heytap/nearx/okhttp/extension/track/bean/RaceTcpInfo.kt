/*
 * Records how long a TCP attempt took, plus the names and messages of any exception and its cause.
 * toJsonObject and toString emit the same JSON: the cost is always present, and the exception
 * fields are added only when is_ex_happen is true.
 */
package com.heytap.nearx.okhttp.extension.track.bean

import org.json.JSONObject

data class RaceTcpInfo(
        var tcp_cost: Long = 0,
        var tcp_ex_name: String? = "",
        var tcp_ex_message: String? = "",
        var tcp_ex_cause_name: String? = "",
        var tcp_ex_cause_message: String? = "",
        var is_ex_happen: Boolean = false
) {

    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        // The cost is written as a string, so a record with default values serializes as
        // {"tcp_cost":"0"}.
        jsonObject.accumulate("tcp_cost", tcp_cost.toString())
        if (is_ex_happen) {
            jsonObject.accumulate("tcp_ex_name", tcp_ex_name)
            jsonObject.accumulate("tcp_ex_message", tcp_ex_message)
            jsonObject.accumulate("tcp_ex_cause_name", tcp_ex_cause_name)
            jsonObject.accumulate("tcp_ex_cause_message", tcp_ex_cause_message)
        }
        return jsonObject
    }

    /**
     * Replaces the data-class toString so that logs carry the JSON text.
     */
    override fun toString(): String {
        val jsonObject = JSONObject()
        jsonObject.accumulate("tcp_cost", tcp_cost.toString())
        if (is_ex_happen) {
            jsonObject.accumulate("tcp_ex_name", tcp_ex_name)
            jsonObject.accumulate("tcp_ex_message", tcp_ex_message)
            jsonObject.accumulate("tcp_ex_cause_name", tcp_ex_cause_name)
            jsonObject.accumulate("tcp_ex_cause_message", tcp_ex_cause_message)
        }
        return jsonObject.toString()
    }
}
