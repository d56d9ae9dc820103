/*
 * Builds the check-update URL by appending a fixed path to the area's host.
 */
package com.heytap.nearx.tangramconfig.api

internal object UrlFactory {
    @JvmStatic
    fun buildCheckUpdateUrl(areaCode: AreaCode): String {
        // The %s placeholder is returned unfilled.
        return areaCode.host + "/v5/sdk/%scheckUpdate"
    }
}
