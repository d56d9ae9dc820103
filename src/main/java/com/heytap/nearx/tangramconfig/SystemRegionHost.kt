/*
 * Acts as an AreaHostSource that delegates host lookup to a DynamicAreaHost after init wires the
 * config with a country-code annotation handler and a request-parameter call adapter.
 */
package com.heytap.nearx.tangramconfig

import com.heytap.nearx.tangramconfig.api.AreaHostSource
import com.heytap.nearx.tangramconfig.convert.CountryCodeHandler
import com.heytap.nearx.tangramconfig.convert.RequestParams

class SystemRegionHost : AreaHostSource {
    private val hostProvider = DynamicAreaHost()
    internal companion object {
        // 系统属性键的中间段
        private val propertyKeyPart = byteArrayOf(111, 112, 112, 111)
        // Both keys share the same middle segment built from propertyKeyPart.
        private val regionPropertyKey = "persist.sys." + String(propertyKeyPart) + ".region"
        private val regionMarkKey = "ro." + String(propertyKeyPart) + ".regionmark"
        val regionProperty:String
            get() = regionPropertyKey
        val regionMarkProperty:String
            get() = regionMarkKey
    }

    override fun getHost(): String? {
        return hostProvider.getHost()
    }

    override fun init(config: CloudConfigCtrl) {
        config.registerAnnotation(CountryCodeHandler.factory)
        config.addCallAdapterFactory(0,RequestParams.getFactory())
        // The handler and adapter are registered on config before the provider initializes with
        // it.
        hostProvider.init(config)

    }


}
