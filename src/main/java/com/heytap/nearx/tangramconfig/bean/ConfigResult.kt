package com.heytap.nearx.tangramconfig.bean

/** Progress of one update run: 1 start, 2 kit sync, 4 new versions found, 5..99 percent, 100 finished. */
data class ConfigResult(
    val productVersion: Int,
    val productId: String,
    val keys: List<String>,
    val configCodes: List<String>,
    val code: Int
) {
    /**
     * Progress-only result with keys: product version 0, empty product id and no config codes.
     */
    constructor(keys: List<String>, code: Int) : this(0, "", keys, emptyList(), code)
    /**
     * Progress code alone, with no keys.
     */
    constructor(code: Int) : this(emptyList(), code)
}

/** Update status of one config (or "noneedupdate"/"updatefinish" for the whole product). */
data class ConfigState(
    val configCode: String,
    val type: Int,
    val version: Int,
    val configVersion: Int,
    val productVersion: Int,
    val message: String = ""
)
