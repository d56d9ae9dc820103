package com.heytap.common.event

import com.heytap.common.EventType

interface EventListener {
    fun onEvent(type: EventType, listener: EventSource, vararg args: Any)
}
