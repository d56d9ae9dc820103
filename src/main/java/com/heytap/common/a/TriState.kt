package com.heytap.common.a

/** Per-request override of a client switch; NONE = use the client's setting. */
enum class TriState { NONE, TRUE, FALSE }
