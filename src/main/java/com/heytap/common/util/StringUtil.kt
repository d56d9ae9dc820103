package com.heytap.common.util

object StringUtil {
    @JvmStatic
    fun nonNull(s: String?): String = s ?: ""

    @JvmStatic
    fun orEmpty(s: String?): String = s ?: ""
}

fun String?.safe(): String = this ?: ""

/** Text for logs and stats: null becomes "", long text is cut to [MAX_LOG_LENGTH] chars. */
fun String?.logEnd(): String = (this ?: "").take(MAX_LOG_LENGTH)

private const val MAX_LOG_LENGTH = 256
