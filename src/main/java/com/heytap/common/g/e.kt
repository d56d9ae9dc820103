package com.heytap.common.g

object e {
    @JvmStatic
    fun a(v: Int?): Int = v ?: 0

    @JvmStatic
    fun a(v: String?): String = v ?: ""
}
