/*
 * Receives call events with their type, the call they come from and event-specific arguments.
 */
package com.heytap.common.event

import com.heytap.common.EventType

interface EventListener {
    fun onEvent(type: EventType, source: EventSource, vararg args: Any)
}
