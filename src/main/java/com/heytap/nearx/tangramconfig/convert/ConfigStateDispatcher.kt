/*
 * Keeps one ConfigTrace per config name and forwards every ConfigStateListener callback to the
 * registered listeners. Whichever callback first sees a name creates its trace, and each new trace
 * copies whether that name is already in loadedNames. Each callback first updates the trace's
 * type, version, content, step or state. It then passes the event to a snapshot of the listeners.
 * Some callbacks also update the repository's cache version or notify the coordinator about
 * status, reported info or failures.
 */
package com.heytap.nearx.tangramconfig.convert

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.api.ConfigFormat
import com.heytap.nearx.tangramconfig.api.ConfigStateListener
import com.heytap.nearx.tangramconfig.bean.ConfigInfo
import com.heytap.nearx.tangramconfig.bean.ConfigStates
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.task.ConfigCoordinator
import com.heytap.nearx.tangramconfig.task.ConfigRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Receives config state events and fans them out; the repository passed in is also given to every
 * ConfigTrace it creates.
 */
class ConfigStateDispatcher internal constructor(
    private val reporter: ConfigCoordinator,
    private val storage: ConfigRepository,
    private val logger: Logger,
) : ConfigStateListener {

    /**
     * Names already passed to onConfigBuildAndPreload; other callbacks read it to set a trace's
     * loaded flag, and only onConfigBuildAndPreload appends to it, under a lock on this list.
     */
    private val loadedNames = CopyOnWriteArrayList<String>()
    /**
     * Concurrent map so callbacks on different threads can create and update traces without
     * outside locking.
     */
    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    /**
     * Registered listeners; addIfAbsent in addListener keeps the same instance from being added
     * twice.
     */
    private val list = CopyOnWriteArrayList<ConfigStateListener>()

    private fun logDebug(message: String) = logger.debug(TAG, message)
    private fun logError(message: String) = logger.warn(TAG, message)

    /**
     * On a ConcurrentHashMap, getOrPut stores through putIfAbsent, so racing callers get the same
     * stored trace even if the factory block runs twice.
     */
    fun getOrCreateTrace(name: String): ConfigTrace {
        return traces.getOrPut(name) {
            ConfigTrace(storage, name).also {
                logDebug("new Trace[$name] is created.")
            }
        }
    }

    fun addListener(listener: ConfigStateListener) {
        list.addIfAbsent(listener)
    }

    /**
     * Lists loaded names first, then traced names not yet loaded; e.g. loadedNames [a] and traces
     * {a, b} give [a, b]. With no traces it returns loadedNames itself, not a copy.
     */
    val missingNames: List<String> get() {
        return if (traces.isNotEmpty()) {
            loadedNames + traces.keys.filter { !loadedNames.contains(it) }
        } else {
            loadedNames
        }
    }

    override fun onConfigVersionChecking(configName: String) {
        // Check-then-putIfAbsent followed by a fresh read, so a trace another thread stored first
        // is the one updated below.
        if (traces[configName] == null) {
            traces.putIfAbsent(configName, ConfigTrace(storage, configName, loaded = loadedNames.contains(configName)))
            logDebug("new Trace[$configName] is create when onConfigVersionChecking....")
        }
        traces[configName]?.run {
            state = 10
        }
        // Iterates over a copied list, so a listener added during dispatch does not receive this
        // event.
        list.toList().forEach { it.onConfigVersionChecking(configName) }
    }

    override fun onConfigNewVersion(configType: Int, configName: String, version: Int) {
        if (traces[configName] == null) {
            traces.putIfAbsent(configName, ConfigTrace(storage, configName))
            logDebug("new Trace[$configName] is create when onConfigNewVersion....")
        }
        traces[configName]?.run {
            type = configType
            state = ConfigStates.NEW_VERSION
        }
        list.toList().forEach { it.onConfigNewVersion(configType, configName, version) }
        // Coordinator is told the version only after all listeners have run.
        reporter.setStatus(configName, configType, version)
    }

    override fun onConfigLoading(configType: Int, configName: String, version: Int) {
        if (traces[configName] == null) {
            traces.putIfAbsent(configName, ConfigTrace(storage, configName))
            logDebug("new Trace[$configName] is create when onConfigLoading....")
        }
        traces[configName]?.run {
            // The version argument is stored in the trace's step field.
            step = version
            state = 40
        }
        list.toList().forEach { it.onConfigLoading(configType, configName, version) }
    }

    override fun onCacheConfigLoaded(cached: List<ConfigInfo>) {
        logDebug("onConfig cached .. $cached")

        // For each cached entry, the repository cache version is updated before the trace is
        // created or refreshed.
        cached.forEach { info ->
            info.run {
                storage.updateCacheVersion(name, version)
                if (traces[name] == null) {
                    traces[name] = ConfigTrace(storage, name, type, version, loaded = loadedNames.contains(name))
                    logDebug("new Trace[$name] is create when onCacheConfigLoaded....")
                } else traces[name]!!.run {
                    type = info.type
                    this.version = info.version
                    loaded = loadedNames.contains(name)
                }
                traces[name]?.run {
                    // Rebuilds format from the trace's current format, cast to ConfigFormat; the
                    // cast throws ClassCastException if format holds another type.
                    format = (format as ConfigFormat).create(info.name, info.version, info.type)
                    state = ConfigStates.LOADED
                }
            }
        }
        list.toList().forEach { it.onCacheConfigLoaded(cached) }
    }

    /**
     * Unlike onCacheConfigLoaded, this leaves the repository cache version and the trace state as
     * they are and only marks traces hardCoded.
     */
    override fun onHardCodedConfigLoaded(loaded: List<ConfigInfo>) {
        logDebug("on hardcoded Configs copied and preload.. $loaded")

        loaded.forEach { info ->
            info.run {
                if (traces[name] == null) {
                    traces[name] = ConfigTrace(
                        storage, name, type, version, hardCoded = true,
                        loaded = loadedNames.contains(name)
                    )
                    logDebug("new Trace[$name] is create when onHardCodeLoaded....")
                } else traces[name]!!.run {
                    type = info.type
                    this.version = info.version
                    hardCoded = true
                    this.loaded = loadedNames.contains(name)
                }
            }
        }
        list.toList().forEach { it.onHardCodedConfigLoaded(loaded) }
    }

    override fun onConfigUpdated(
        configType: Int,
        configName: String,
        version: Int,
        content: String
    ) {
        logDebug("onConfigUpdated .. [$configName, $configType, $version] -> $content")
        // Empty content leaves the repository's cache version unchanged but still updates the
        // trace below.
        if (content.isNotEmpty()) {
            storage.updateCacheVersion(configName, version)
        }
        if (traces[configName] == null) {
            traces.putIfAbsent(configName, ConfigTrace(storage, configName))
            logDebug("new Trace[$configName] is create when onConfigUpdated....")
        }
        traces[configName]?.run {
            type = configType
            this.content = content
            this.version = version
            // A version of 0 or less marks the config removed; e.g. version 3 gives UPDATED,
            // version 0 gives REMOVED.
            state = if (version > 0) ConfigStates.UPDATED else ConfigStates.REMOVED
        }
        list.toList().forEach { it.onConfigUpdated(configType, configName, version, content) }
        reporter.reportConfig(ConfigInfo(configName, configType, version, 0, null))
    }

    override fun onConfigInfoUpdated(info: ConfigInfo, content: String) {
        // Unpacks the ConfigInfo and follows the same path as a direct onConfigUpdated call.
        onConfigUpdated(info.type, info.name, info.version, content)
    }

    override fun onConfigLoadFailed(
        configType: Int,
        configName: String,
        step: Int,
        message: Throwable?
    ) {
        logError(
            "onConfig loading failed.. [$configName, $configType] -> $step" +
                "(message:$message)"
        )
        // Only an existing trace is updated; a failure for an untracked name creates no trace.
        traces[configName]?.run {
            this.step = step
            state = ConfigStates.FAILED
        }
        list.toList().forEach { it.onConfigLoadFailed(configType, configName, step, message) }
        // A null cause is replaced with an IllegalStateException naming the step, so the
        // coordinator always receives a Throwable.
        reporter.onLoadFailure(message ?: IllegalStateException("download failed, current step is $step"))
    }

    override fun onConfigBuildAndPreload(configs: List<String>) {
        logDebug("onConfigBuild and preload.. $configs")
        if (configs.isNotEmpty()) {
            // The lock makes the filter and addAll one step, so two concurrent calls cannot both
            // add the same already-known name.
            synchronized(loadedNames) {
                configs.filter { !loadedNames.contains(it) }.let {
                    it.forEach { name -> traces[name]?.run { loaded = true } }
                    loadedNames.addAll(it)
                }
            }
            // Listeners receive the whole configs list, including names that were already loaded;
            // an empty list reaches no listener.
            list.toList().forEach { it.onConfigBuildAndPreload(configs) }
        }
    }

    /**
     * Forwarded only; the trace for this name is left unchanged.
     */
    override fun onConfigReset(configName: String) {
        list.toList().forEach { it.onConfigReset(configName) }
    }

    override fun onUrlUnavailable(networkType: String) {
        logError("no config url, network: $networkType")
        list.toList().forEach { it.onUrlUnavailable(networkType) }
    }

    companion object {
        private const val TAG = "ConfigState"
    }
}
