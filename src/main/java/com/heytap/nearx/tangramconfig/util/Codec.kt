/*
 * Exposes a URL-safe Base64 encoder through a nested object; the output keeps "=" padding.
 */
package com.heytap.nearx.tangramconfig.util

import java.util.Base64

object Codec {
    /** URL 安全的 Base64，结果直接拼进表单 */
    object Encoder {
        fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().encodeToString(bytes)
    }

    fun encoder() = Encoder
}
