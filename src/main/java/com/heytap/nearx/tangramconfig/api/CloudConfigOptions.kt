/*
 * Holds four optional device ids, each null unless the host passes it, and returns them unchanged.
 */
package com.heytap.nearx.tangramconfig.api

/** Device identifiers supplied by the host app. */
class CloudConfigOptions(
    private val imei: String? = null,
    private val duid: String? = null,
    private val ouid: String? = null,
    private val guid: String? = null
) {
    fun imei() = imei
    fun duid() = duid
    fun ouid() = ouid
    fun guid() = guid

    companion object {
        /**
         * Shared instance with all four ids null, returned by getDefault.
         */
        private val DEFAULT = CloudConfigOptions()

        @JvmStatic
        fun getDefault() = DEFAULT
    }
}
