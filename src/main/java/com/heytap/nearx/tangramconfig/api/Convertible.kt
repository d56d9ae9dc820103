package com.heytap.nearx.tangramconfig.api

/** Rewrites query keys (entity field names) into the stored column names. */
interface Convertible {
    fun transformParams(params: MutableMap<String, String>): Map<String, String>
}
