/*
 * Collects a product ID, a version and a map of extras, then turns them into a JSON object string
 * with the keys productId, version and extras.
 */
package com.heytap.nearx.tangramconfig.kit.bean

import org.json.JSONObject

class GatewayInfo {
    private var productId = ""
    private var version = 0
    private val extras = HashMap<String, String>()

    fun setProductId(productId: String) {
        this.productId = productId
    }

    fun setVersion(version: Int) {
        this.version = version
    }

    /**
     * Returns the live map, so callers fill in the extras in place before calling toJson().
     */
    fun getExtras(): MutableMap<String, String> = extras

    fun toJson(): String =
        JSONObject().put("productId", productId).put("version", version).put("extras", JSONObject(extras as Map<*, *>)).toString()
}
