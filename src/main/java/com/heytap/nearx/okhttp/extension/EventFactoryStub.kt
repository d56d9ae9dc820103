/*
 * Wraps an EventListener.Factory so every call gets an EventListenerStub that pairs the wrapped
 * factory's listener with the HeyCenter's HttpStatHelper and dispatcher, both passed as null when
 * no HeyCenter is given.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

class EventFactoryStub private constructor(val factory: EventListener.Factory, val heyCenter: HeyCenter?) : EventListener.Factory {
    override fun create(call: Call): EventListener {
        return EventListenerStub(factory.create(call), heyCenter?.getComponent(HttpStatHelper::class.java), heyCenter?.dispatcher())
    }

    companion object {
        @JvmStatic
        fun newInstance(factory: EventListener.Factory, heyCenter: HeyCenter?): EventListener.Factory {
            // Unwraps an existing stub so stubs never nest; its inner factory is reused and the
            // new heyCenter replaces the old one.
            if (factory is EventFactoryStub) {
                return EventFactoryStub(factory.factory, heyCenter)
            }
            return EventFactoryStub(factory, heyCenter)
        }
    }
}
