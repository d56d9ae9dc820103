/*
 * Gives a reactive query for one config key. query registers this object on the key's ConfigTrace.
 * The trace then calls invoke with state ints, and onStateChanged decides whether to publish. Each
 * published key emission re-runs the query on the executor scheduler and maps it to a result for
 * subscribers. A new subscriber may get an immediate emission from the source, based on the
 * current state. The dispose block detaches this object from the trace.
 */
package com.heytap.nearx.tangramconfig.convert

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.bean.ConfigStates
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.QueryParams
import com.heytap.nearx.tangramconfig.reactive.ConfigObserver
import com.heytap.nearx.tangramconfig.reactive.ConfigSource
import com.heytap.nearx.tangramconfig.reactive.ConfigSubject
import com.heytap.nearx.tangramconfig.reactive.ExecutorHolder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class ConfigObservable<T> constructor(ctrl: CloudConfigCtrl, key: String) :
    QueryObservable<T>(ctrl, key), ConfigObserver, (Int) -> Unit {

    private val config = ctrl

    private val state: ConfigTrace = ctrl.getConfigTrace(key)

    /**
     * This is set by every publish and read only in onStateChanged. It keeps first-time load and
     * failure events from firing more than once.
     */
    private val eventFired = AtomicBoolean(false)

    private val stateSubject = ConfigSubject.create(object : ConfigSource<String>() {
        override fun subscribe(callback: (String) -> Unit) {
            // After init completes, only a loaded or failed state is replayed. If the state is
            // neither, nothing is emitted or logged. Before init, an updated or failed state is
            // replayed. Anything else only logs that it is waiting.
            val currentState = this@ConfigObservable.state.currentState()
            when {
                config.isInitCompleted -> if (ConfigStates.isLoaded(currentState) || ConfigStates.isFailed(currentState)) {
                    publish("onConfigSubscribed, fireEvent user localResult ${this@ConfigObservable.state.describe()}", callback)
                }

                ConfigStates.isUpdated(currentState) || ConfigStates.isFailed(currentState) ->
                    publish("onConfigSubscribed, fireEvent with netResult $currentState", callback)

                else -> config.logger.info(label, "onConfigSubscribed, wait for Init ...")
            }

        }
    }) {
        // This trailing block is given to create with the source. It removes this observer from
        // the trace so that later state changes stop reaching this observable.
        state.removeObserver(this)
        config.logger.info(label, "onDisposed, unregister current observable ... ")
    }

    /**
     * The emitted value is always the key; msg goes only to the log. By default it emits through
     * the subject. subscribe passes its own callback so that only the new subscriber receives the
     * replay.
     */
    private fun publish(msg: String, emit: (String) -> Unit = stateSubject::emit) {
        emit(key)
        eventFired.set(true)
        config.logger.info(label, msg)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R> query(params: QueryParams, mapper: EntityAdapter): R {
        state.addObserver(this)
        // The emitted key is ignored, and every emission runs a fresh queryEntities. A null
        // result, or a File with an empty name, is sent to onError and mapped to null. The
        // returned value is the mapped stream, cast to R.
        return stateSubject.observeOn(ExecutorHolder.scheduler()).map { _ ->
            val result = queryEntities<Any?>(params, mapper)
            when {
                result == null -> {
                    onError(IllegalStateException("未匹配到符合条件的数据"))
                    null
                }

                result is File && result.name.isNullOrEmpty() -> {
                    onError(IllegalStateException("未匹配到符合条件的文件"))
                    null
                }

                else -> result
            }
        } as R
    }

    /**
     * An updated or changed state always publishes. Otherwise, when init is complete and nothing
     * has fired yet, a loaded state publishes unless fireUntilFetched is set, and a failed state
     * publishes. Every other case only logs.
     */
    fun onStateChanged(state: Int) = when {
        ConfigStates.isUpdated(state) || this.state.isChanged(state) ->
            publish("onConfigChanged, fireEvent with state: ${this.state.describe()}" +
                    "...")

        config.isInitCompleted && !eventFired.get() -> when {
            ConfigStates.isLoaded(state) && !config.fireUntilFetched -> {
                publish("onConfigLoaded, fireEvent for first time, state: ${this.state.describe()}")
            }

            ConfigStates.isFailed(state) -> {
                publish("onConfigFailed, fireEvent for first time, state: ${this.state.failureDescription(true)}")
            }

            else -> {
                config.logger.info(
                    label,
                    "onConfigStateChanged,  need not fireEvent, state: ${this.state.describe()}"
                )
                Unit
            }
        }


        else -> {
            config.logger.info(
                label,
                "onConfigStateChanged,  needn't fireEvent, state: ${this.state.describe()}"
            )
            Unit
        }
    }

    override fun onError(e: Throwable) {
        stateSubject.onError(e)
    }

    /**
     * Implements the (Int) -> Unit type, so this object can serve as a state callback.
     */
    override fun invoke(state: Int) {
        onStateChanged(state)
    }

}
