/*
 * Holds one effective area host record, with FieldIndex positions on four properties while the
 * mutable state carries none.
 */
package com.heytap.nearx.tangramconfig

import com.heytap.nearx.tangramconfig.anotation.FieldIndex

/**
 * 描述： 生效的 hostbean
 *
 */
data class AreaHostEntity(
    @field:FieldIndex(index = 2) val countryCode: String? = "",
    @field:FieldIndex(index = 1) val host: String = "",
    @field:FieldIndex(index = 3) val area: String = "",
    @field:FieldIndex(index = 4) val tag: String = "",
    var state: Int = 0,
) {
    /**
     * Secondary form fixes tag to an empty string.
     */
    constructor(
        countryCode: String? = "",
        host: String = "",
        area: String = "",
        state: Int = 0
    ) : this(countryCode, host, area, "", state)
}
