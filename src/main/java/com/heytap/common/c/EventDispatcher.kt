/*
 * Keeps a thread-safe list of listeners without duplicates and passes each event, with its
 * arguments, to them in registration order.
 */
package com.heytap.common.c

import com.heytap.common.EventType
import com.heytap.common.event.EventListener
import com.heytap.common.event.EventSource
import java.util.concurrent.CopyOnWriteArrayList

/** Event dispatcher: hands each call event to every registered listener. */
class EventDispatcher {
    private val listeners = CopyOnWriteArrayList<EventListener>()

    fun register(listener: EventListener) {
        listeners.addIfAbsent(listener)
    }

    fun dispatch(type: EventType, call: EventSource, vararg args: Any) {
        // Iterates a snapshot, so a listener added during dispatch first hears the next event, and
        // an exception from one listener stops the rest.
        listeners.forEach { it.onEvent(type, call, *args) }
    }
}
