package com.heytap.common.a

/** Network channel a socket is bound to. */
enum class j { DEFAULT, WIFI, CELLULAR, SUB_WIFI }
