/*
 * Coordinates config loading and updating for one key. A ConfigStateDispatcher built over the
 * repository receives, in order, the names being built, the built-in configs read from
 * ByteLoaders, and then the cached configs read from the store. Remote updates go through a lazily
 * built ConfigUpdateManager, which exists only when CloudConfigCtrl supplies an AreaHostSource;
 * without it, checker is null and update calls return false. Every update request asks for the
 * caller's names plus the dispatcher's missing names plus ignoreList, with duplicates removed. As
 * ConfigListener, the class creates TaskRecorders for downloaded items and reports finished
 * downloads back to the manager; it forwards errors and stat events to CloudConfigCtrl.
 */
package com.heytap.nearx.tangramconfig.task

import android.content.Context
import com.heytap.env.TestEnv
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHostSource
import com.heytap.nearx.tangramconfig.api.ByteLoader
import com.heytap.nearx.tangramconfig.api.Source
import com.heytap.nearx.tangramconfig.bean.ConfigInfo
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.convert.ConfigStateDispatcher
import com.heytap.nearx.tangramconfig.http.HttpClient
import com.heytap.nearx.tangramconfig.info.ClientConfig
import com.heytap.nearx.tangramconfig.record.DefaultTimeStore
import com.heytap.nearx.tangramconfig.record.TimeStore
import com.heytap.nearx.tangramconfig.task.handler.ConfigHandler
import com.heytap.nearx.tangramconfig.task.local.CheckInterval
import com.heytap.nearx.tangramconfig.task.local.ConfigFileLoader
import com.heytap.nearx.tangramconfig.trace.TaskRecorder
import com.heytap.nearx.tangramconfig.util.LogUtils
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * ignoreList is a var so that addDefaultConfigs can extend it after construction, and its names
 * are appended to every update request built by checkUpdate and checkUpdateIfEnabled.
 */
class ConfigCoordinator private constructor(
    private val config: CloudConfigCtrl,
    private val key: String,
    private val sourceType: Int,
    private val store: ConfigRepository,
    private val settings: ClientConfig,
    private var ignoreList: List<String>
) : Source<ConfigInfo>, ConfigListener {




    companion object Factory {
        fun create(
            config: CloudConfigCtrl,
            key: String,
            sourceType: Int,
            store: ConfigRepository,
            settings: ClientConfig,
            ignoreList: List<String>
        ): ConfigCoordinator {
            return ConfigCoordinator(config, key, sourceType, store, settings, ignoreList)
        }
    }

    /**
     * This is created during construction with this instance as its source. Every load, failure
     * and missing-name query in this class goes through it, and checker is handed the same
     * instance.
     */
    val dispatcher: ConfigStateDispatcher = ConfigStateDispatcher(this, store, config.logger)

    /**
     * The value is built on first access and cached, even when it is null. HttpClient and
     * TimeStore fall back to defaults, but a missing AreaHostSource leaves the whole update path
     * disabled for the life of this object.
     */
    private val checker: ConfigUpdateManager? by lazy {
        val client = config.getService(HttpClient::class.java) ?: HttpClient.getDefault()
        val area = config.getService(AreaHostSource::class.java)
        val cache = config.getService(TimeStore::class.java) ?: DefaultTimeStore()

        return@lazy if (area != null) {
            // The manager receives an UpdateChecker built from the same client, key and settings
            // as its source, together with signatureKey() and this instance as listener.
            val source = UpdateChecker(client, config, key, settings)
            ConfigUpdateManager(
                source, store, config, dispatcher, client, area,
                cache,
                signatureKey(),
                this
            )
        } else {
            null
        }
    }


    fun getDispatcherHandle(): ConfigStateDispatcher {
        return dispatcher
    }

    /**
     * Reading checker triggers its lazy build, so the first call also decides once whether updates
     * are possible.
     */
    fun isEnabled() = checker != null

    fun addDefaultConfigs(codes: List<String>) {
        // The lists are concatenated and then made distinct, so the existing order is kept and
        // repeats are dropped; for example, [a, b] plus [b, c] gives [a, b, c].
        ignoreList = (ignoreList + codes).distinct()
    }

    fun dispatchLocalConfigs() {
        dispatcher.onCacheConfigLoaded(loadLocalConfigs())
    }

    fun checkUpdateIfEnabled(
        context: Context,
        block: List<String>,
        retryMax: Boolean = true
    ): Boolean {
        // Unlike checkUpdate, this returns false early when updates are disabled and passes false
        // as the last argument to requestUpdateConfigs. For example, block [a], missing names [a,
        // b] and ignoreList [c] request [a, b, c]. A null result from the manager also becomes
        // false.
        return if (isEnabled()) {
            val args = block + dispatcher.missingNames + ignoreList
            if (args.isEmpty())
                false
            else checker?.requestUpdateConfigs(
                context,
                key,
                args.distinct(),
                retryMax,
                false
            )
        } else {
            false
        } ?: false
    }

    fun checkUpdate(
        context: Context,
        block: List<String>,
        retryMax: Boolean = true
    ): Boolean {
        val args = block + dispatcher.missingNames + ignoreList
        // When all three lists are empty, the method notifies state 100 and returns false without
        // sending a request. Otherwise, a disabled checker yields false through the elvis
        // operator.
        return if (args.isEmpty()) {
            config.notifyUpdateState(100)
            false
        } else checker?.requestUpdateConfigs(
            context,
            key,
            args.distinct(),
            retryMax
        )
        ?: false
    }

    override fun onStatEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        config.recordCustomEvent(context, categoryId, eventId, map)
    }

    fun preloadIfNeeded(context: Context, configName: String, isSuccess: Boolean) {
        // The method stops if a cached version above 0 exists or CheckInterval limits this name. A
        // failure is therefore dispatched only for configs that have nothing cached.
        if (store.cachedVersion(configName) > 0 || CheckInterval.instance().isLimited(configName)) {
            return
        }
        if (!isSuccess) {
            dispatcher.onConfigLoadFailed(0,configName,-4,IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
        } else if (config.isUseLocalCache() && store.localConfigCount() != 0) {
            LogUtils.debug("preloadIfConfigUnExists", "不进行请求更新")
        } else {
            config.requestUpdate(false, listOf(configName))
        }
    }

    fun loadConfigs(
        context: Context,
        resources: List<ByteLoader>,
        currentNames: List<String>,
        onHandle: (List<ConfigInfo>, () -> Unit) -> Unit
    ) {
        // The order matters. Current names are registered first, then built-in configs are
        // dispatched. Cached configs are dispatched only when the caller runs the callback passed
        // to onHandle, so the caller decides when cached data reaches the dispatcher.
        dispatcher.onConfigBuildAndPreload(currentNames)

        val builtInConfigs = loadAssetConfigs(context,resources)
        dispatcher.onHardCodedConfigLoaded(builtInConfigs)

        val localConfigs = loadLocalConfigs()

        onHandle(localConfigs) {
            dispatcher.onCacheConfigLoaded(localConfigs)
        }
    }

    override fun reportConfig(configInfo: ConfigInfo) {
        // This forwards the code, type and version to the manager, and does nothing when updates
        // are disabled.
        checker?.onDownloadFinished(configInfo.configCode(), configInfo.configType(), configInfo.version())
    }

    fun setStatus(message: String, errorCode: Int, retry: Int) {
        config.onConfigChecked(errorCode, message, retry)
    }

    override fun onLoadFailure(e: Throwable) {
        log("on config Data loaded failure: $e")
    }

    fun removeConfigs(names: List<String>) {
        dispatcher.onConfigBuildAndPreload(names)
    }

    private fun findItem(name: String): ConfigTrace {
        return dispatcher.getOrCreateTrace(name)
    }

    private fun signatureKey(): String {
        // Debug environments take the key from TestEnv; otherwise a fixed string is returned. The
        // same result goes to the update manager and to each ConfigFileLoader.
        return if (config.isDebugEnv) {
            TestEnv.cloudConfigSignatureKey()
        } else
            "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da"
    }

    override fun createRecorder(item: UpdateConfigItem): TaskRecorder {
        // The !! on config_code, type and version means an item missing any of them throws
        // NullPointerException here. The recorder's log lines use the TASK tag.
        return TaskRecorder.create(
            sourceType,
            key,
            item.config_code!!,
            item.type!!,
            item.version!!,
            settings.headerParams(),
            settings.extraParams(),
            config,
            dispatcher,
            { log(it, "TASK") }
        )
    }


    private fun loadAssetConfigs(
        context: Context,
        resources: List<ByteLoader>
    ):List<ConfigInfo> {
        val items = CopyOnWriteArrayList<ConfigInfo>()
        // Each loader is handled on its own. An exception from one loader is logged and passed to
        // CloudConfigCtrl, and the loop moves on to the next loader.
        resources.forEach { loader ->
            try {
                val result = loader
                    .readBytes()
                    .let { res ->
                        ByteArrayInputStream(res).let { stream ->
                            ConfigFileLoader(
                                store,
                                stream,
                                signatureKey()
                            )  { findItem(it) }.let {
                                // process() reads the loaded bytes with the store and signature
                                // key, and findItem supplies the dispatcher's trace for each
                                // config name.
                                it.process()
                            }
                        }
                    }
                if (result.isSuccess()) {
                    val configItem = result.configInfo()!!
                    // Types 1, 2 and 3 all run the same ConfigHandler. A successful result of any
                    // other type skips handling but is still added to items below.
                    when (configItem.configType()) {
                        1 -> {
                            //db
                            log("Local unzip ConfigItem[${result.configInfo()?.configCode()}] and copy to database dir: $result", "Asset")
                            ConfigHandler(store, result, null).handle()
                        }
                        2 -> {
                            //file
                            log("Local unzip ConfigItem[${result.configInfo()?.configCode()}] and copy to file dir: $result", "Asset")
                            ConfigHandler(store, result, null).handle()
                        }
                        3 -> {
                            //zip
                            log("Local unzip ConfigItem[${result.configInfo()?.configCode()}] and copy to ZipFile dir: $result", "Asset")
                            ConfigHandler(store, result, null).handle()
                        }
                    }
                    items.add(result.configInfo()!!)
                } else {
                    // Failed results are only logged and are left out of the returned list.
                    log("Local ConfigItem[" + result.configInfo()
                        ?.configCode() + "] ," + result + " taskName:" + "LocalSourceCloudTask checkFileFailed", "Asset")
                }
            } catch (e: Exception) {
                log("copy default assetConfigs failed: $e", "Asset")
                config.onUnexpectedException(
                    e.message ?: "copy default assetConfigs failed: ",
                    e
                )
            }
        }

        return items

    }

    @Synchronized
    fun failAll()  {
        for (name in dispatcher.missingNames) {
            dispatcher.onConfigLoadFailed(0,name, -4, IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
        }
    }

    fun loadLocalConfigs(): List<ConfigInfo> {
        log("start checkout local configFiles and do merge when duplicated.")
        var hotfix: List<ConfigInfo>
        // A store exception is reported to CloudConfigCtrl and replaced with an empty list, so
        // callers always get a list back.
        try {
            hotfix =
                store.localConfigs()
        } catch (e: Exception) {
            log("checkUpdateRequest failed, reason is $e", "Request")
            config.onUnexpectedException(e.message ?: "", e)
            hotfix = CopyOnWriteArrayList<ConfigInfo>()
        }

        log("refresh local configs and newConfigList is $hotfix")
        return hotfix
    }

    override fun onUnexpectedException(msg: String, throwable: Throwable) {
        config.onUnexpectedException(msg, throwable)
    }


    /**
     * The default tag is DataSource, and each message is turned into a string before it reaches
     * the logger.
     */
    private fun log(msg: Any?, tag: String = "DataSource") {
        config.logger.debug(tag, "$msg")
    }
}
