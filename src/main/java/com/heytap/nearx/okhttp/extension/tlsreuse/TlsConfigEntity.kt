/*
 * Carries the two TLS reuse cloud-config values as strings, each starting as "-1", and converts
 * them to and from JSON under the keys tlsReuseSwitch and sessionTimeout.
 */
package com.heytap.nearx.okhttp.extension.tlsreuse

import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import org.json.JSONObject

data class TlsConfigEntity(
    @FieldIndex(1) var tlsReuseSwitch: String= "-1",//tls Reuse 开关
    @FieldIndex(2) var sessionTimeout: String = "-1" //会话周期
):Any() {
    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun json2Entry(jsonObject: JSONObject): TlsConfigEntity {
            val entity = TlsConfigEntity()
            // getString throws when either key is absent, so json2Entry fails instead of keeping a
            // default.
            entity.tlsReuseSwitch = jsonObject.getString("tlsReuseSwitch")
            entity.sessionTimeout = jsonObject.getString("sessionTimeout")
            return entity
        }
    }

    override fun toString(): String = JSONObject().run {
            accumulate("tlsReuseSwitch", tlsReuseSwitch)
        accumulate("sessionTimeout", sessionTimeout)
        toString()
    }

}
