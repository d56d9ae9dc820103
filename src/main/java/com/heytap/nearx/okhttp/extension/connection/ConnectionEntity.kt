/*
 * Holds a connection configuration record whose four fields are tagged FieldIndex 1 to 4, and
 * parses its two embedded JSON strings into typed host and per-mode connect-times objects.
 * json2Entry fills the fields from a JSONObject, then calls ipConnectTimes() and specifyHosts() to
 * populate the private caches. ipConnectTimes(mode) and inSpecifyHosts read those caches, so they
 * return 0 or null until the parsers have run. equals, hashCode and toString use only the four raw
 * fields.
 */
package com.heytap.nearx.okhttp.extension.connection

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import org.json.JSONArray
import org.json.JSONObject

data class ConnectionEntity(
        /**
         * connection switch: default 0, which means off
         */
        @field:FieldIndex(1)
        var enable : Int = 0,

        /**
         * support tcp, quic, muti_race protocol
         */
        @field:FieldIndex(2)
        var protocol : String = "quic",

        /**
         * json array of hosts with their specified protocol
         */
        @field:FieldIndex(3)
        var specify_hosts : String = "",

        /**
         * ip connect times json
         */
        @field:FieldIndex(4)
        var ipconnect_times_json : String = ""
        ){

    /**
     * specify hosts protocol
     */
    class Host(
            val host: String,
            val protocol: String
    )

    /**
     * ip connect times special entity
     */
    class IpConnectTimes(
            val tcp_max: Int,
            val quic_max: Int,
            val muti_race_max: Int
    )

    /**
     * ip connect times
     */
    private var ipConnectTimes: IpConnectTimes? = null;

    /**
     * Picks the cached maximum that matches the mode string. A null or unknown mode, or an
     * unfilled cache, yields 0. Example: with a cache holding tcp_max=3, ConnectionConfig.TCP
     * returns 3.
     */
    fun ipConnectTimes(connectMode: String?): Int {
        ipConnectTimes?.apply {
            if (ConnectionConfig.TCP == connectMode) {
                return this.tcp_max
            } else if (ConnectionConfig.QUIC == connectMode) {
                return this.quic_max
            } else if (ConnectionConfig.MUTI_RACE == connectMode) {
                return this.muti_race_max
            }
            return 0
        }
        return 0
    }

    /**
     * Parses the JSON string into the cache and returns it, for example
     * {"tcp_max":2,"quic_max":1,"muti_race_max":3}. An empty string leaves any earlier cache in
     * place, possibly null. A missing key or malformed JSON throws JSONException.
     */
    fun ipConnectTimes(): IpConnectTimes? {
        ipconnect_times_json.takeIf { it.isNotEmpty() }?.apply {
            val json = JSONObject(ipconnect_times_json)
            ipConnectTimes = IpConnectTimes(json.getInt("tcp_max"),
                   json.getInt("quic_max"),
                    json.getInt("muti_race_max"))
        }
        return ipConnectTimes
    }

    /**
     * Scans the parsed host list for an exact, case-sensitive match and returns the first hit. It
     * returns null when nothing matches, when host is null, or before specifyHosts() has run.
     */
    fun inSpecifyHosts(host: String?) : Host? {
       return specifyHosts.filter {
            it.host == host
        }.getOrNull(0)
    }


    /**
     * hosts specify protocol
     */
    private var specifyHosts : MutableList<Host> = mutableListOf();

    /**
     * Appends one Host per array element to the cached list and returns that list. An empty string
     * leaves the list unchanged. Each element needs string keys host and protocol, or org.json
     * throws.
     */
    fun specifyHosts(): List<Host> {
        specify_hosts.takeIf { it.isNotEmpty() }?.apply {
            val parentJson = JSONArray(this)
            parentJson?.apply {
                val jsonSize = this.length();
                // For an empty array the range is 0..-1, so the loop body never runs.
                for (i in 0..(jsonSize - 1)) {
                    var jsonObj = this.getJSONObject(i)
                    var host = jsonObj.getString("host");
                    var protocol = jsonObj.getString("protocol");
                    var hostEntity = Host(host, protocol)
                    specifyHosts.add(hostEntity)
                }
            }
        }
        return specifyHosts
    }


    /**
     * Serialises only the four raw fields, with enable stored as a string value.
     */
    override fun toString(): String {
        var json = JSONObject()
        json.accumulate("enable", enable.toString());
        json.accumulate("protocol", protocol);
        json.accumulate("specify_hosts", specify_hosts);
        json.accumulate("ipconnect_times_json", ipconnect_times_json);
        return json.toString();
    }


    companion object {
        /**
         * convert JSONObject object to special entity  ,  need to customize
         * @param json JSONObject acquired in JSON format
         */
        @JvmStatic
        fun json2Entry(json: JSONObject): ConnectionEntity {
            // Starts from the defaults, then overwrites all four fields. A missing key throws
            // JSONException rather than keeping the default.
            val entity = ConnectionEntity()
            entity.enable = json.getInt("enable")
            entity.protocol = json.getString("protocol")
            entity.specify_hosts = json.getString("specify_hosts")
            entity.ipconnect_times_json = json.getString("ipconnect_times_json")
            // These calls fill the caches, so lookups work on the returned entity.
            entity.ipConnectTimes();
            entity.specifyHosts();
            return entity
        }
    }

    /**
     * Compares only the four raw fields, so the parsed caches do not affect equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionEntity) return false

        if (enable != other.enable) return false
        if (protocol != other.protocol) return false
        if (specify_hosts != other.specify_hosts) return false
        if (ipconnect_times_json != other.ipconnect_times_json) return false

        return true
    }

    override fun hashCode(): Int {
        var result = enable.hashCode()
        // Expands to ((enable*31 + protocol)*31 + specify_hosts)*31 + ipconnect_times_json,
        // covering the same fields as equals.
        result = (31 *  result +  protocol.hashCode())  * 31 + specify_hosts.hashCode()
        result = result * 31 +  ipconnect_times_json.hashCode()
        return result
    }
}
