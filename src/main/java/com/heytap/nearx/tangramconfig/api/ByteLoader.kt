package com.heytap.nearx.tangramconfig.api

/** Supplies one built-in (asset or hard-coded) signed config package. */
interface ByteLoader {
    fun readBytes(): ByteArray
}
