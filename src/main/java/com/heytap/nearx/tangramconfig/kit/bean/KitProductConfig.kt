/*
 * Reads a kit sync reply from its JSON object on demand. Missing fields fall back to the org.json
 * defaults, 0 or "".
 */
package com.heytap.nearx.tangramconfig.kit.bean

import org.json.JSONObject

/** kit 同步结果：{productId, productMaxVersion, configs: [{configCode, configType, version, flag, content, location}]} */
class KitProductConfig(private val json: JSONObject) {

    class Item(private val json: JSONObject) {
        fun getConfigCode(): String = json.optString("configCode")
        /**
         * An absent content and an empty content both come back as null.
         */
        fun getContent(): String? = json.optString("content").ifEmpty { null }
        fun getConfigType() = json.optInt("configType")
        fun getVersion() = json.optInt("version")
        fun getFlag() = json.optInt("flag")
        fun getLocation(): String = json.optString("location")
    }

    fun getProductId(): String = json.optString("productId")

    fun getProductMaxVersion(): Int = json.optInt("productMaxVersion")

    /**
     * Null when there is no "configs" array. Every element is wrapped as an Item; an element that
     * is not an object makes this throw.
     */
    fun getConfigs(): List<Item>? = json.optJSONArray("configs")?.let { a -> List(a.length()) { Item(a.getJSONObject(it)) } }
}
