package com.heytap.nearx.tangramconfig.bean

import com.heytap.nearx.tangramconfig.task.ConfigRepository
import java.util.concurrent.CopyOnWriteArraySet

/** State machine of one config code; every state change is passed to its listener and observers. */
class ConfigTrace(
    val storage: ConfigRepository,
    val name: String,
    var type: Int = 0,
    var version: Int = 0,
    var hardCoded: Boolean = false,
    var loaded: Boolean = false
) {
    var step: Int = 0
    var content: String = ""
    var format: Any? = storage
    /**
     * Holds the last loaded or failed state, so later transient states do not hide it from
     * currentState and needUpdate.
     */
    private var settled: Int = 0
    private var stateListener: ((Int) -> Unit)? = null
    private val observers = CopyOnWriteArraySet<(Int) -> Unit>()

    var state: Int = 0
        set(value) {
            // The field is written before anyone is notified, so a listener that reads state sees
            // the new value.
            field = value
            if (ConfigStates.isLoaded(value) || ConfigStates.isFailed(value)) settled = value
            stateListener?.invoke(value)
            // Copy-on-write set: an observer may remove itself while being notified, and adding
            // the same lambda twice keeps one entry.
            observers.forEach { it(value) }
        }

    /** No local data yet, and no announced version (20) being loaded (40). */
    fun needUpdate() = version <= 0 && !ConfigStates.isLoaded(settled) && state !in ConfigStates.NEW_VERSION..40

    /** The last settled state (loaded, updated, removed or failed); 0 while none. */
    fun currentState() = settled

    /**
     * Only a removal counts as a change; loaded or failed states do not.
     */
    fun isChanged(state: Int) = state == ConfigStates.REMOVED

    /**
     * Only one listener is kept; a second call replaces the first, unlike observers.
     */
    fun setStateListener(listener: (Int) -> Unit) {
        stateListener = listener
    }

    fun addObserver(observer: (Int) -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: (Int) -> Unit) {
        observers.remove(observer)
    }

    fun describe() = "ConfigTrace[$name, type=$type, version=$version, state=$state, hardCoded=$hardCoded]"

    /**
     * The content is appended only when verbose is true.
     */
    fun failureDescription(verbose: Boolean) = "${describe()} failed at step $step" + if (verbose) ", content=$content" else ""

    override fun toString() = describe()
}
