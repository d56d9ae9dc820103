/*
 * Holds the Hubble cloud settings read by field index, with defaults from HubbleConfigLogic for
 * anything left unset. toString writes a JSON object with the same keys that json2Entry reads, so
 * each converts back through the other.
 */
package com.heytap.nearx.okhttp.extension.hubble.cloudconfig

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import org.json.JSONObject

class HubbleConfigEntity(
    @FieldIndex(1) private var open: Int = 0,
    @FieldIndex(2) private var dnsDelay: Long = HubbleConfigLogic.DNS_DELAY_DEFAULT,
    @FieldIndex(3) private var connectDelay: Long = HubbleConfigLogic.CONNECT_DELAY_DEFAULT,
    @FieldIndex(4) private var headerDelay: Long = HubbleConfigLogic.HEADER_DELAY_DEFAULT,
    @FieldIndex(5) private var bandWidth: Float = HubbleConfigLogic.BAND_WIDTH_DEFAULT,
    @FieldIndex(6) private var timeSlice: Int = HubbleConfigLogic.TIME_SLICE_DEFAULT,
    @FieldIndex(7) private var reportInterval: Long = HubbleConfigLogic.HUBBLE_REPORT_INTERVAL_DEFAULT,
    @FieldIndex(8) private var dbCacheMinSize: Int = HubbleConfigLogic.HUBBLE_CACHE_MIN_SIZE_DEFAULT
) {
    /**
     * Only the value 1 turns Hubble on; any other value keeps it off.
     */
    fun isOpen() = open == 1
    fun getDnsDelay() = dnsDelay
    fun getConnectDelay() = connectDelay
    fun getHeaderDelay() = headerDelay
    fun getBandWidth() = bandWidth
    fun getTimeSlice() = timeSlice
    fun getReportInterval() = reportInterval
    fun getDbCacheMinSize() = dbCacheMinSize

    /**
     * bandWidth is written as a double and read back as a float.
     */
    override fun toString(): String = JSONObject().put("open", open).put("dnsDelay", dnsDelay)
        .put("connectDelay", connectDelay).put("headerDelay", headerDelay).put("bandWidth", bandWidth.toDouble())
        .put("timeSlice", timeSlice).put("reportInterval", reportInterval).put("dbCacheMinSize", dbCacheMinSize)
        .toString()

    companion object {
        // Every key is required: a missing or mistyped one makes the org.json getter throw
        // JSONException rather than fall back to the default.
        @JvmStatic
        fun json2Entry(json: JSONObject) = HubbleConfigEntity(
            json.getInt("open"), json.getLong("dnsDelay"), json.getLong("connectDelay"), json.getLong("headerDelay"),
            json.getDouble("bandWidth").toFloat(), json.getInt("timeSlice"), json.getLong("reportInterval"),
            json.getInt("dbCacheMinSize")
        )
    }
}
