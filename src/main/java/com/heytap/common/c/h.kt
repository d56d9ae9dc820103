package com.heytap.common.c

import com.heytap.common.d_2
import com.heytap.common.event.EventListener
import java.util.concurrent.CopyOnWriteArrayList

/** Event dispatcher: hands each call event to every registered listener. */
class h {
    private val listeners = CopyOnWriteArrayList<EventListener>()

    fun register(listener: EventListener) {
        listeners.addIfAbsent(listener)
    }

    fun a(type: d_2, call: f, vararg args: Any) {
        listeners.forEach { it.onEvent(type, call, *args) }
    }
}
