package com.heytap.common.a

/** Network channel a socket is bound to. */
enum class NetworkType { DEFAULT, WIFI, CELLULAR, SUB_WIFI }
