package com.heytap.common.g

fun String?.a(): String = this ?: ""

fun Int?.a(): Int = this ?: 0
