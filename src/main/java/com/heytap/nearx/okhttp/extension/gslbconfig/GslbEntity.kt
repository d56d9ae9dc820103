/*
 * Pairs a URL with its mutable gslbValue; FieldIndex gives them positions 1 and 2.
 */
package com.heytap.nearx.okhttp.extension.gslbconfig

import com.heytap.nearx.tangramconfig.anotation.FieldIndex

data class GslbEntity(
        @FieldIndex(index = 1)
        val url: String = "",

        @FieldIndex(index = 2)
        var gslbValue: String = ""
)
