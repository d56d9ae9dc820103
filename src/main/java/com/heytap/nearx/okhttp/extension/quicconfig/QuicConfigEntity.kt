/*
 * Holds five integer QUIC flags, each tagged with a field index, and builds them from a JSON
 * object whose keys match the property names. json2Entry starts from a default instance and sets
 * each flag through getInt, so a missing or non-integer key throws a JSONException. equals and
 * hashCode use all five fields, and toString writes them back as JSON with the values as strings.
 */
package com.heytap.nearx.okhttp.extension.quicconfig

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import org.json.JSONObject

data class QuicConfigEntity(
    @FieldIndex(index = 1) var enable: Int = 0,
    @FieldIndex(index = 2) var is_closed_quic: Int = 0,
    @FieldIndex(index = 3) var is_closed_reuse: Int = 0,
    @FieldIndex(index = 4) var max_concurrent_streams: Int = 0,
    @FieldIndex(index = 5) var is_close_0rtt:Int = 0
) {
    companion object {

        @JvmStatic
        fun json2Entry(json: JSONObject): QuicConfigEntity {
            return QuicConfigEntity().apply {
                // The keys are read in order, and the first missing one throws, so no partly
                // filled entity is returned.
                enable = json.getInt("enable")
                is_closed_quic = json.getInt("is_closed_quic")
                is_closed_reuse = json.getInt("is_closed_reuse")
                max_concurrent_streams = json.getInt("max_concurrent_streams")
                is_close_0rtt = json.getInt("is_close_0rtt")
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuicConfigEntity) return false

        if (enable != other.enable) return false
        if (is_closed_quic != other.is_closed_quic) return false
        if (is_closed_reuse != other.is_closed_reuse) return false
        if (max_concurrent_streams != other.max_concurrent_streams) return false
        if (is_close_0rtt != other.is_close_0rtt) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields together with the multiplier 31, so entities that are equal by the
        // checks above hash alike.
        var result = enable.hashCode()
        result = 31 * result + is_closed_quic.hashCode()
        result = 31 * result + is_closed_reuse.hashCode()
        result = 31 * result + max_concurrent_streams.hashCode()
        result = 31 * result + is_close_0rtt.hashCode()
        return result
    }

    override fun toString(): String {
        val json = JSONObject()
        json.apply {
            // Each key is new to this object, so accumulate works as a put; values become strings,
            // so enable 1 is written as "enable":"1".
            accumulate("enable", enable.toString())
            accumulate("is_closed_quic", is_closed_quic.toString())
            accumulate("is_closed_reuse", is_closed_reuse.toString())
            accumulate("max_concurrent_streams", max_concurrent_streams.toString())
            accumulate("is_close_0rtt",is_close_0rtt.toString())
        }
        return json.toString()
    }


}
