/*
 * Builds and runs one cloud configuration controller per cache key. The Builder assembles client
 * settings and services, returns a cached instance while its weak reference is still live, and
 * otherwise constructs one, fills its service registry and starts initialization. Initialization
 * prepares the repository, loads local configs through the coordinator and then either requests a
 * network update or dispatches local configs. Update requests pass time gates (a 120-second window
 * and a gateway interval) and, when dispersal applies, go through a lazily started HandlerThread
 * whose delayed message DelayHandlerCallback turns into a keyed check. Config objects come from
 * the proxy manager, backed by DataProvider instances cached by config id.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.TextUtils
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.anotation.HandlerFactory
import com.heytap.nearx.tangramconfig.api.AreaCode
import com.heytap.nearx.tangramconfig.api.AreaHostSource
import com.heytap.nearx.tangramconfig.api.ByteLoader
import com.heytap.nearx.tangramconfig.api.CallAdapter
import com.heytap.nearx.tangramconfig.api.CloudConfigOptions
import com.heytap.nearx.tangramconfig.api.ConfigInfoProvider
import com.heytap.nearx.tangramconfig.api.ConfigStateListener
import com.heytap.nearx.tangramconfig.api.Converter
import com.heytap.nearx.tangramconfig.api.DataProvider
import com.heytap.nearx.tangramconfig.api.EventRecorder
import com.heytap.nearx.tangramconfig.api.ExceptionHandler
import com.heytap.nearx.tangramconfig.api.StatisticHandler
import com.heytap.nearx.tangramconfig.bean.ConfigResult
import com.heytap.nearx.tangramconfig.bean.ConfigState
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.convert.ConfigNotifier
import com.heytap.nearx.tangramconfig.handler.ParameterHandler
import com.heytap.nearx.tangramconfig.helper.KitHelper
import com.heytap.nearx.tangramconfig.http.HttpClient
import com.heytap.nearx.tangramconfig.impl.DefaultCallAdapter
import com.heytap.nearx.tangramconfig.impl.DefaultConverters
import com.heytap.nearx.tangramconfig.impl.EntityDataProvider
import com.heytap.nearx.tangramconfig.impl.FileDataProvider
import com.heytap.nearx.tangramconfig.impl.PluginDataProvider
import com.heytap.nearx.tangramconfig.impl.SimpleAreaHost
import com.heytap.nearx.tangramconfig.info.AppInfo
import com.heytap.nearx.tangramconfig.info.CacheKey
import com.heytap.nearx.tangramconfig.info.ClientConfig
import com.heytap.nearx.tangramconfig.info.IdProvider
import com.heytap.nearx.tangramconfig.kit.KitCallback
import com.heytap.nearx.tangramconfig.monitor.AppMonitor
import com.heytap.nearx.tangramconfig.net.NetworkCallback
import com.heytap.nearx.tangramconfig.proxy.ProxyManager
import com.heytap.nearx.tangramconfig.reactive.ExecutorHolder
import com.heytap.nearx.tangramconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.tangramconfig.retry.RetryPolicy
import com.heytap.nearx.tangramconfig.stat.SdkInfo
import com.heytap.nearx.tangramconfig.task.ConfigCoordinator
import com.heytap.nearx.tangramconfig.task.ConfigRepository
import com.heytap.nearx.tangramconfig.task.DelayController
import com.heytap.nearx.tangramconfig.util.ChannelUtils
import com.heytap.nearx.tangramconfig.util.ContextUtils
import com.heytap.nearx.tangramconfig.util.DebugUtils
import com.heytap.nearx.tangramconfig.util.LogUtils
import com.heytap.nearx.tangramconfig.util.RegionUtils
import com.heytap.nearx.tangramconfig.util.ScreenUtils
import com.heytap.nearx.tangramconfig.util.SystemPropertyUtils
import com.heytap.nearx.tangramconfig.util.PreferenceStore
import com.heytap.nearx.tangramconfig.util.parameterError
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * The constructor is private, so instances come only from Builder.build, which also registers the
 * services and calls initialize before handing the instance out.
 */
class CloudConfigCtrl private constructor(
    val context: Context,
    private val apiEnv: ApiEnv,
    val logger: Logger,
    sourceType: Int,
    private val configFactory: DataProvider.Factory<*>,
    private val entityConverterFactory: Converter.ConverterFactory,
    private val callAdapterFactories: MutableList<CallAdapter.Factory>,
    private val interceptors: MutableList<ByteLoader>,
    private val configClasses: List<Class<*>>,
    /**
     * They are necessary config info for whole cloudInstance.
     * And it only definite when cloudInstance is first called.
     * Other same productId's instance is cached.
     */
    val productId: String,
    secondarySettings: String,
    private var settingsConfig: ClientConfig,
    private val settings: ClientConfig,
    val fireUntilFetched: Boolean,
    private val cacheEnabled: Boolean,
    tag: String,
    private var useLocalCache: Boolean,
    private var pendingInit: Boolean,
    private val options: CloudConfigOptions,
    private val qTag: String,
    keys: List<String>
) {

    /**
     * Fixed one-element list searched by getConverter; the entityConverterFactory constructor
     * parameter is held separately and is not part of this list.
     */
    private val converterFactories: List<Converter.ConverterFactory> = listOf(DefaultConverters.converterFactory())

    private val proxyManager = ProxyManager(this)
    private val serviceRegistry = ServiceRegistry()

    /**
     * One DataProvider per config id. getConfig returns the stored entry unless isNew is true, in
     * which case it builds a new provider and overwrites the entry.
     */
    private val configMap = ConcurrentHashMap<String, DataProvider<*>>()
    /**
     * First type recorded for each config id by createConfig; later calls never overwrite it.
     * getConfig lets this value override the type on the trace.
     */
    private val configTypeMap = ConcurrentHashMap<String, Int>()

    /**
     * Repository for stored config data. The code reads productVersion() of 0 as having no stored
     * product version, which forces a full check at startup.
     */
    private val dataLoader = ConfigRepository(
        context,
        apiEnv,
        productId,
        secondarySettings,
        settingsConfig,
        logger,
        cacheEnabled,
        tag,
        settings
    )
    /**
     * Coordinator that loads, checks and dispatches configs; its dispatcher also owns the
     * ConfigTrace objects returned by getConfigTrace.
     */
    private val newVersionChecker =
        ConfigCoordinator.create(this, productId, sourceType, dataLoader, settingsConfig, keys)
    /**
     * Epoch millis of the last successful check, or of the last gateway notify through the kit.
     * Starting at 0 lets every time gate pass on the first request.
     */
    private var lastCheckTime: Long = 0
    /**
     * Guards refreshConfig and the refresh inside getConfig so no preload starts before
     * startConfigs has loaded the local configs.
     */
    private val initCompleted = AtomicBoolean(false)
    /**
     * While false, both the early return in checkUpdate and the dispersal path in requestUpdate
     * stay reachable.
     */
    private var firstCheckDone = false
    /**
     * Monitor for the lazy creation of delayThread and delayHandler in requestUpdate.
     */
    private val lock = Any()
    private var delayHandler: Handler? = null
    private var delayThread: HandlerThread? = null

    /**
     * Preference keys scoped by product, e.g. productId "abc" gives "abc-intervalParameter"; both
     * go to delayController, and lastCheckKey also receives the handling time of each delayed
     * message.
     */
    private val intervalKey = "$productId-intervalParameter"
    private val lastCheckKey = "$productId-lastCheckUpdateTime"

    private val delayController = DelayController(this)
    /**
     * Set while a delayed request is claimed, cleared when a check fails. setUpdateFlag replaces
     * the object, and getUpdateFlag always returns the current one.
     */
    private var updateFlag: AtomicBoolean = AtomicBoolean(false)
    /**
     * Both lists are merged into the key list that requestUpdate uses only to decide whether
     * dispersal is allowed.
     */
    private val pendingCheckKeys: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Filled by createConfig with each non-empty config id, without duplicates.
     */
    private val checkedKeys: MutableList<String> = CopyOnWriteArrayList()

    /**
     * When this helper reports isActive(), several paths skip the network-availability check and
     * dispersal.
     */
    private val updateManager = KitHelper(this, dataLoader)
    private val configNotifier = ConfigNotifier(this)

    /**
     * Searches the factories in order, starting just after skipPast. indexOf gives -1 for a null
     * or missing skipPast, so the search then starts at 0. Example: factories [A, B, C] with
     * skipPast = A start at 1 and try B, then C. The first non-null adapter wins; otherwise an
     * IllegalArgumentException lists the skipped and tried factory class names.
     */
    private fun getCallAdapter(
        skipPast: CallAdapter.Factory?,
        returnType: Type?,
        annotations: Array<Annotation>?
    ): CallAdapter<*, *> {
        // requireNotNull throws IllegalArgumentException with these messages for null arguments.
        requireNotNull(returnType) { "returnType == null" }
        requireNotNull(annotations) { "annotations == null" }
        val start = callAdapterFactories.indexOf(skipPast) + 1
        var i = start
        val count = callAdapterFactories.size
        while (i < count) {
            val adapter = callAdapterFactories[i].get(
                returnType, annotations, this
            )
            if (adapter != null) {
                return adapter
            }
            ++i
        }
        val builder = StringBuilder("Could not locate call adapter for ").append(returnType)
            .append(".\n")
        // The skipped section appears only when a skipPast factory was given.
        if (skipPast != null) {
            builder.append("  Skipped:")
            i = 0
            while (i < start) {
                builder.append("\n   * ").append(callAdapterFactories[i].javaClass.name)
                ++i
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        i = start
        val total = callAdapterFactories.size
        while (i < total) {
            builder.append("\n   * ").append(callAdapterFactories[i].javaClass.name)
            ++i
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Same search as getCallAdapter over converterFactories; a factory that returns null is passed
     * over by the elvis continue, and the first non-null converter is returned.
     */
    private fun <In, Out> getConverter(
        skipPast: Converter.ConverterFactory?,
        param: Type, returnType: Type
    ): Converter<In, Out> {
        val start = converterFactories.indexOf(skipPast) + 1
        for (i in start until converterFactories.size) {
            val converter: Converter<In, Out> =
                converterFactories[i].createConverter(this, param, returnType)
                    ?: continue
            return converter
        }
        val builder =
            StringBuilder("Could not locate converter from ").append(param).append(" to ")
                .append(returnType)
                .append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ").append(converterFactories[i].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until converterFactories.size) {
            builder.append("\n   * ").append(converterFactories[i].javaClass.name)
        }
        throw IllegalArgumentException(builder.toString())
    }

    private fun logDebug(msg: Any?, tag: String = "CloudConfig") {
        logger.debug(tag, "$msg")
    }

    private fun logWarn(msg: Any?, tag: String) {
        logger.warn(tag, "$msg")
    }

    private fun printWarning(msg: String) {
        logger.warn("CloudConfig", msg)
    }

    /**
     * Used when build returns a cached instance. It adds the config ids of the given classes to
     * the coordinator's defaults, then requests an update unless local cache is enabled and a
     * product version is already stored. A null or empty array does nothing.
     */
    private fun appendDefaultConfigs(configs: Array<out Class<*>>?) {
        if (configs == null || configs.isEmpty()) {
            return
        }
        newVersionChecker.addDefaultConfigs(configs.map { getConfigInfo(it).first })
        // productVersion() != 0 means a product version is already stored, so with useLocalCache
        // the request is skipped.
        if (useLocalCache && dataLoader.productVersion() != 0) {
            logger.debug("appendDefaultConfigs", "使用内存已有tangram，初始化不进行请求更新")
        } else {
            requestUpdate(false)
        }
    }

    /**
     * dataLoader.prepare must run before startConfigs. On the main thread both run on
     * ExecutorHolder, so this call returns before they finish; on any other thread they run inline
     * and block the caller.
     */
    private fun initialize() {
        if (ContextUtils.isMainThread()) {
            ExecutorHolder.execute {
                dataLoader.prepare()
                LogUtils.debug("CloudConfigCtrl", " running Main Thread")
                startConfigs()
            }
        } else {
            dataLoader.prepare()
            LogUtils.debug("CloudConfigCtrl", "running IO Thread")
            startConfigs()
        }
    }

    /**
     * Order matters: region, delay parameters, kit, area host, SDK info and retry policy are
     * initialized before any request, and the state listener is added to the dispatcher before
     * loadConfigs so it receives the first dispatches.
     */
    private fun startConfigs() {
        RegionUtils.init(context, settingsConfig.regionCode())
        delayController.updateParams(pendingInit, intervalKey, lastCheckKey, qTag)
        updateManager.init()
        getService(AreaHostSource::class.java)?.init(this)
        SdkInfo.init(context, "unspecified")
        getService(RetryPolicy::class.java)?.init(this, context, settingsConfig.retryParams())
        val stateListener = getService(ConfigStateListener::class.java)
        if (stateListener != null) {
            newVersionChecker.dispatcher.addListener(stateListener)
        }
        val configIds = configClasses.map { getConfigInfo(it).first }
        // Runs after local configs load. With fireUntilFetched false, initCompleted is set before
        // onLoaded; otherwise each branch below decides. Online with local cache and a stored
        // version, only an active kit triggers a check; online with no stored version a full check
        // runs; otherwise requestUpdate runs. Offline, an active kit checks, else local configs
        // are dispatched.
        newVersionChecker.loadConfigs(context, interceptors, configIds) { _, onLoaded ->
            if (!fireUntilFetched) {
                initCompleted.set(true)
            }
            onLoaded()
            if (isNetworkAvailable()) {
                // This branch and the no-stored-version branch below return without touching
                // initCompleted, so with fireUntilFetched true it stays false on those paths here.
                if (useLocalCache && dataLoader.productVersion() != 0) {
                    logger.debug("InitCheckUpdate", "本地存在配置并且已有网关，初始化不进行请求更新")
                    if (updateManager.isActive()) {
                        checkUpdateDefault(false)
                    }
                    return@loadConfigs
                }
                logger.debug("InitCheckUpdate", "初始化进行请求更新")
                // No stored product version: check immediately with an empty key list, bypassing
                // dispersal.
                if (dataLoader.productVersion() == 0) {
                    logger.debug("InitCheckUpdate", "本地无缓存，初始化进行请求更新")
                    checkUpdateDefault(false)
                    return@loadConfigs
                }
                // May only schedule a delayed request; a true result then means scheduled, not
                // fetched.
                val result = requestUpdate(false)
                initCompleted.compareAndSet(false, true)
                // A false result clears updateFlag so a later requestUpdate can claim it again.
                if (!result) {
                    updateFlag.set(false)
                }
                logDebug(
                    "on ConfigInstance initialized , net checkUpdating " +
                        (if (result) "success" else "failed") +
                        ", and fireUntilFetched[" + fireUntilFetched + "]\n"
                )
                // On failure the local configs are still delivered to listeners.
                if (!result) {
                    newVersionChecker.dispatchLocalConfigs()
                }
            } else {
                // Offline: initCompleted is set regardless of fireUntilFetched.
                initCompleted.compareAndSet(false, true)
                if (updateManager.isActive()) {
                    checkUpdateDefault(false)
                    return@loadConfigs
                }
                newVersionChecker.dispatchLocalConfigs()
            }
        }
    }

    /**
     * Returns 0 for a config id that createConfig never recorded.
     */
    fun getConfigType(configId: String): Int {
        return if (configTypeMap.containsKey(configId)) configTypeMap[configId]!! else 0
    }

    fun getCallAdapter(returnType: Type, annotations: Array<Annotation>): CallAdapter<*, *> {
        return getCallAdapter(null, returnType, annotations)
    }

    fun <In, Out> getConverter(param: Type, returnType: Type): Converter<In, Out> {
        return getConverter(null, param, returnType)
    }

    /**
     * Returns the cached provider unless isNew. Otherwise the trace type is set only if still 0, a
     * preload may start, and a recorded configTypeMap entry then wins. Example: onConfigChecked
     * with type 2 for an id created as type 1 sets the trace to 2, then back to 1, so the factory
     * gets type 1. The new provider gets a ChangeNotifier and replaces any map entry.
     */
    fun getConfig(configId: String, configType: Int, isNew: Boolean = false): DataProvider<*> {
        if (!isNew) {
            configMap[configId]?.let { return it }
        }
        val configTrace = getConfigTrace(configId)
        if (configTrace.type == 0) {
            configTrace.type = configType
        }
        // refreshConfig checks initCompleted again itself.
        if (initCompleted.get() && configTrace.needUpdate()) {
            refreshConfig(configId)
        }
        if (configTypeMap.containsKey(configId)) {
            configTrace.type = configTypeMap[configId]!!
        }

        logger.debug("CloudConfig", "configTrace.configType : " + configTrace.type)
        logger.debug("CloudConfig", "configTrace.configTrace : $configTrace")

        val provider = configFactory.create(context, configTrace)
        configTrace.setStateListener(ChangeNotifier(configTrace, provider))
        configMap[configId] = provider
        return provider
    }

    /**
     * Appends to the same interceptor list the builder passed in; returns this for chaining.
     */
    fun addInterceptor(loader: ByteLoader): CloudConfigCtrl {
        interceptors.add(loader)
        return this
    }

    /**
     * Delegates to the proxy manager; a null handler becomes a parameterError naming the method,
     * the parameter index and the annotation's simple name.
     */
    fun <H> parseMethod(
        method: Method,
        parameterNum: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParameterHandler<H> {
        return proxyManager.nextAdapter(method, parameterNum, type, annotations, annotation)
            ?: throw parameterError(method, parameterNum, "No handler for @%s", annotation.annotationClass.simpleName)
    }

    fun <T> getService(service: Class<T>): T? {
        return serviceRegistry.get(service)
    }

    /**
     * An empty configId is logged as an error but still gets a configTypeMap entry and a proxy;
     * only a non-empty id is registered and added to checkedKeys.
     */
    fun <T> createConfig(klass: Class<T>, configId: String, configType: Int): T {
        if (configId.isNotEmpty()) {
            if (!checkedKeys.contains(configId)) {
                checkedKeys.add(configId)
            }
            proxyManager.registerConfig(klass, configId, configType)
        } else {
            logger.error("Create", "create方法中配置项config_code 参数没有设置，请检查设置...")
        }
        if (!configTypeMap.containsKey(configId)) {
            configTypeMap[configId] = configType
        }
        return proxyManager.create(klass, configId, configType)
    }

    /**
     * Synchronized so concurrent notifications are evaluated one at a time. && binds tighter than
     * ||, so it proceeds when (network available and gateway interval passed) or the kit is
     * active, and then only for a version above the stored one. Example: stored 5, notified 5 does
     * nothing.
     */
    @Synchronized
    fun notifyUpdate(version: Int) {
        logDebug("notify Update :productId $productId, new version $version")
        if (isNetworkAvailable() && isUpdateIntervalPassed() || updateManager.isActive()) {
            if (version > dataLoader.productVersion()) {
                if (updateManager.isActive()) {
                    // Set before the asynchronous kit call, so the time gates count from the
                    // notify even if no fetch follows.
                    lastCheckTime = System.currentTimeMillis()
                    updateManager.notifyGatewayUpdate(version, object : KitCallback<String?> {
                        override fun onResult(result: String?) {
                            // A null or empty kit result means nothing new, so no request is made.
                            if (result.isNullOrEmpty()) {
                                return
                            }
                            logDebug("notify Update 有新的数据 : $result")
                            requestUpdate(false)
                        }
                    })
                } else {
                    requestUpdate(false)
                }
            }
        }
    }

    /**
     * A factory already in the list is ignored. An index at or past the size appends; a smaller
     * index inserts, clamped to 0. Example: size 1 and index 5 append; index -3 inserts at the
     * front.
     */
    fun addCallAdapterFactory(index: Int, factory: CallAdapter.Factory) {
        if (callAdapterFactories.contains(factory)) {
            return
        }
        if (index >= callAdapterFactories.size) {
            callAdapterFactories.add(factory)
        } else {
            callAdapterFactories.add(max(0, index), factory)
        }
    }

    /**
     * Types 1, 2 and 3 rebuild the provider through getConfig with isNew true unless the cached
     * provider is already the matching class; any other type is only logged.
     */
    fun onConfigChecked(configType: Int, configId: String, version: Int) {
        logDebug("onConfigChecked: NetWork configType:$configType, configId:$configId, version:$version", "ConfigState")
        if (configType == 1) {
            if (configMap[configId] !is EntityDataProvider<*>) {
                getConfig(configId, 1, true)
            }
        } else if (configType == 2) {
            if (configMap[configId] is FileDataProvider<*>) {
                return
            } else {
                getConfig(configId, 2, true)
            }
        } else if (configType == 3) {
            if (configMap[configId] is PluginDataProvider<*>) {
                return
            } else {
                getConfig(configId, 3, true)
            }
        } else {
            logDebug("NewWork excation configType：$configType,configId:$configId,version:$version", "ConfigCheck")
        }
    }

    /**
     * Forwards with a fixed numeric id; nothing happens when no StatisticHandler is registered.
     */
    fun recordCustomEvent(context: Context, nameSpace: String, eventId: String, map: Map<String, String>) {
        val statisticHandler = getService(StatisticHandler::class.java)
        statisticHandler?.recordCustomEvent(context, 20246, nameSpace, eventId, map)
    }

    /**
     * A null or NO_OP provider is ignored.
     */
    fun setServiceEnv(serviceEnv: ConfigInfoProvider?, vararg configs: Class<*>) {
        if (serviceEnv != null && serviceEnv != ConfigInfoProvider.NO_OP) {
            proxyManager.registerParsers(serviceEnv, apiEnv, logger, *configs)
        }
    }

    fun registerAnnotation(parser: HandlerFactory) {
        proxyManager.addInterceptor(parser)
    }

    fun <T> setService(service: Class<T>, instance: T?) {
        serviceRegistry.register(service, instance)
    }

    /**
     * Replaces the flag object; getUpdateFlag and DelayHandlerCallback read the current one.
     */
    fun setUpdateFlag(updateFlag: AtomicBoolean) {
        this.updateFlag = updateFlag
    }

    /**
     * Checks at once with the given keys, with no time gate, no dispersal and no change to
     * lastCheckTime.
     */
    fun checkUpdateWithKeys(checkKeys: List<String>): Boolean {
        return newVersionChecker.checkUpdate(context, checkKeys)
    }

    /**
     * Reports state 1 first. While firstCheckDone is false, it reports 100 and returns false when
     * offline with the kit inactive, or when the last check was within 120 seconds and force is
     * false. Example: last check 60 s ago, force false gives false.
     */
    fun checkUpdate(force: Boolean): Boolean {
        notifyUpdateState(1)
        if ((!isNetworkAvailable() && !updateManager.isActive() || !canRequestNow(force)) && !firstCheckDone) {
            notifyUpdateState(100)
            return false
        }
        return requestUpdate(force)
    }

    /**
     * First merges the given, checked and pending keys only to decide dispersal: any key whose
     * stored version is the Int.MIN_VALUE default has never been fetched, so the request goes out
     * directly. Errors in that scan are swallowed, leaving the flag as reached. The requests below
     * always use checkKeys as passed, not the merged list.
     */
    fun requestUpdate(force: Boolean, checkKeys: List<String> = CopyOnWriteArrayList()): Boolean {
        var needDispersed = true
        try {
            var cKeys = checkKeys
            if (checkedKeys.isNotEmpty()) {
                // plus builds a new list, so neither checkKeys nor the shared key lists are
                // changed.
                cKeys = checkKeys.plus(checkedKeys.toList())
            }
            if (pendingCheckKeys.isNotEmpty()) {
                cKeys = cKeys.plus(pendingCheckKeys.toList())
            }
            if (cKeys.isNotEmpty()) {
                for (s in cKeys) {
                    if (!TextUtils.isEmpty(s)) {
                        //存在未拉取过的key，说明有新增一个配置申请一个接口
                        if (dataLoader.configVersion(s, Int.MIN_VALUE) == Int.MIN_VALUE) {
                            logger.debug("CloudConfig", "说明存在未拉取过的配置,不需要离散")
                            needDispersed = false
                            break
                        }
                    }
                }
            }
        } catch (e: Throwable) {
        }
        // Dispersal applies only to unforced requests while firstCheckDone is false, the kit is
        // inactive and no key is unfetched. If the controller is not decentralized the check runs
        // at once; if it is but shouldRequest() is false, state 100 is reported and false
        // returned.
        if (!force && !firstCheckDone && !updateManager.isActive() && needDispersed) {
            if (delayController.isDecentralized()) {
                if (delayController.shouldRequest()) {
                    try {
                        // Lazily create the thread that delays update requests
                        synchronized(lock) {
                            if (delayHandler == null) {
                                if (delayThread == null) {
                                    delayThread = HandlerThread(
                                        productId + "_dd_" + System.currentTimeMillis()
                                    )
                                    logger.debug("Delay", "state : " + delayThread!!.state)
                                    delayThread!!.start()
                                }

                                logger.debug("Delay", "state : " + delayThread!!.state)
                                logger.debug("Delay", "live : " + delayThread!!.isAlive)
                                logger.debug("Delay", "looper : " + delayThread!!.looper)

                                // If the thread has not started or has no looper, the check runs
                                // directly, the thread is quit and cleared, and false is returned
                                // whatever that check returned.
                                if (!delayThread!!.isAlive || delayThread!!.looper == null) {
                                    logger.debug("Delay", "创建离散线程不成功")
                                    checkUpdateByKeys(checkKeys)
                                    if (delayThread != null) {
                                        delayThread!!.quitSafely()
                                        delayThread = null
                                    }
                                    if (delayHandler != null) {
                                        delayHandler = null
                                    }
                                    return false
                                }

                                // The handler runs DelayHandlerCallback on the delay thread's
                                // looper.
                                delayHandler = Handler(delayThread!!.looper, DelayHandlerCallback(this))
                            }
                        }

                        // Checked outside the lock: without a handler the request is sent directly
                        // and the thread is torn down.
                        if (delayHandler == null) {
                            logger.debug("Delay", "没有准备好离散，直接发送请求")
                            checkUpdateByKeys(checkKeys)
                            if (delayThread != null) {
                                delayThread!!.quitSafely()
                                delayThread = null
                            }
                            return false
                        }
                    } catch (e: Throwable) {
                        logger.error("Delay", "离散线程异常", e)
                        // If setup threw but a handler already exists, execution falls through and
                        // still posts the message.
                        if (delayHandler == null) return checkUpdateByKeys(checkKeys)
                    }

                    // At most one message with what = 1 is queued; a second call while it waits
                    // logs, reports 100 and returns false.
                    if (!delayHandler!!.hasMessages(1)) {
                        val currentTimeMillis = System.currentTimeMillis()
                        // Claims the flag, or overrides a stuck flag once the last check is over
                        // 120000 ms old. Example: flag already true and last check 130 s ago still
                        // posts.
                        if (updateFlag.compareAndSet(
                                false,
                                true
                            ) || currentTimeMillis - lastCheckTime > 120000L
                        ) {
                            val message = delayHandler?.obtainMessage()
                            if (message != null) {
                                message.what = 1
                                message.obj = checkKeys
                                // The controller supplies the delay; the message carries checkKeys
                                // for the callback. Returning true means scheduled, not completed.
                                val delayTime = delayController.getDelayTime()
                                delayHandler?.sendMessageDelayed(message, delayTime)
                            }
                            return true
                        }

                        logger.debug("Delay", "当前有任务尚未完成，请稍后重试。")
                    } else {
                        logger.debug("Delay", "正在延迟期间，请稍后重试。")
                    }
                }
                // Reached when shouldRequest() is false, a message is already queued, or the flag
                // is busy within 120 seconds.
                notifyUpdateState(100)
                return false
            }
            return checkUpdateByKeys(checkKeys)
        }
        return checkUpdateByKeys(checkKeys)
    }

    /**
     * lastCheckTime moves only on success, so a failed check leaves the time gates open.
     */
    private fun checkUpdateByKeys(checkKeys: List<String>): Boolean {
        val result = newVersionChecker.checkUpdate(context, checkKeys)
        if (result) {
            lastCheckTime = System.currentTimeMillis()
        }
        return result
    }

    /**
     * Same as checkUpdateByKeys with an empty key list.
     */
    private fun checkUpdateDefault(force: Boolean): Boolean {
        val result = newVersionChecker.checkUpdate(context, CopyOnWriteArrayList())
        if (result) {
            lastCheckTime = System.currentTimeMillis()
        }
        return result
    }

    private fun canRequestNow(forceCheck: Boolean): Boolean {
        // Example: last check 100 s ago and not forced gives false; lastCheckTime 0 always passes.
        if (System.currentTimeMillis() - lastCheckTime <= 120000L && !forceCheck) {
            logWarn("you has already requested in last 120 seconds from CheckUpdate", "Update($productId)")
            return false
        }
        return true
    }

    private fun isUpdateIntervalPassed(): Boolean {
        // Uses the companion interval, shared by all instances; the warning prints it in seconds,
        // e.g. 90000 ms as 90.
        return if (System.currentTimeMillis() - lastCheckTime > gatewayCheckInterval) {
            true
        } else {
            logWarn(
                "you has already requested in last ${gatewayCheckInterval / 1000} seconds [Gateway version checker] form Gateway",
                "Update($productId)"
            )
            false
        }
    }

    fun getApiEnv(): ApiEnv {
        return apiEnv
    }

    fun <T> create(service: Class<T>): T {
        return proxyManager.create(service)
    }

    /**
     * Reports progress with a fixed state; this class sends 1 when checkUpdate starts and 100 when
     * a request is not made.
     */
    fun notifyUpdateState(code: Int) {
        configNotifier.onProgress(
            ConfigResult(code),
            ConfigState("noneedupdate", -1, 0, 0, 0)
        )
    }

    /**
     * Changes settingsConfig, which the regionCode property reads back.
     */
    fun updateRegionCode(regionCode: String) {
        settingsConfig.setRegionCode(regionCode)
    }

    /**
     * Creates the trace if absent, so even a read registers the config id with the dispatcher.
     */
    fun getConfigTrace(configId: String): ConfigTrace {
        return newVersionChecker.dispatcher.getOrCreateTrace(configId)
    }

    fun getConfigInfo(klass: Class<*>): Pair<String, Int> {
        return proxyManager.configInfo(klass)
    }

    val regionCode: String get() {
        return settingsConfig.regionCode()
    }

    /**
     * No-op before initialization; the third argument is true when online or the kit is active.
     */
    fun refreshConfig(configId: String) {
        if (!initCompleted.get()) {
            return
        }
        newVersionChecker.preloadIfNeeded(context, configId, isNetworkAvailable() || updateManager.isActive())
    }

    fun isFireUntilFetched(): Boolean {
        return fireUntilFetched
    }

    fun isUseLocalCache(): Boolean {
        return useLocalCache
    }

    fun getConfigCoordinator(): ConfigCoordinator {
        return newVersionChecker
    }

    fun getOptions(): CloudConfigOptions {
        return options
    }

    fun getDelayController(): DelayController {
        return delayController
    }

    fun getUpdateFlag(): AtomicBoolean {
        return updateFlag
    }

    fun kitManager(): KitHelper {
        return updateManager
    }

    fun configNotifier(): ConfigNotifier {
        return configNotifier
    }

    /**
     * Returns a copy, so callers cannot change the stored keys.
     */
    fun getCheckedKeys(): List<String> {
        return checkedKeys.toList()
    }

    /**
     * Pairs the productId with the stored product version, which is 0 when none is stored.
     */
    fun getCurrentConfigInfo(): Pair<String, Int> {
        return productId to dataLoader.productVersion()
    }

    val isInitCompleted: Boolean get() {
        return initCompleted.get()
    }

    /**
     * Dropped when no ExceptionHandler is registered; build registers one only if the builder had
     * one.
     */
    fun onUnexpectedException(msg: String, throwable: Throwable) {
        val handler = getService(ExceptionHandler::class.java)
        handler?.onUnexpectedException(msg, throwable)
    }

    val isDebugEnv: Boolean get() {
        return apiEnv.isDebug()
    }

    fun getRomVersion(): String {
        // Reads a second property when the first is null or empty, and returns "" when both are
        // missing.
        var rom: String? = SystemPropertyUtils.get("ro.build.version.oplusrom")
        if (rom == null || rom.isEmpty()) {
            rom = SystemPropertyUtils.get("ro.build.version.opporom")
        }
        return if (rom != null) rom else ""
    }

    fun checkUpdateNow(): Boolean {
        return checkUpdate(false)
    }

    fun getSettingsNameSafe(): String {
        return settingsConfig.clientTag()
    }

    /**
     * First check if network connection is availability
     */
    fun isNetworkAvailable(): Boolean {
        // False when no NetworkCallback is registered; build may register null because the
        // builder's callback is nullable.
        val callback = getService(NetworkCallback::class.java)
        return callback != null && callback.isNetworkAvailable()
    }

    fun <T> createProxy(service: Class<T>): T = create(service)
    /**
     * Returns the PreferenceStore object itself.
     */
    fun storage() = PreferenceStore

    /** Codes of the config classes given to the builder. */
    fun defaultConfigCodes(): List<String> = configClasses.map { getConfigInfo(it).first }

    /**
     * Creates the trace if absent, as getConfigTrace does.
     */
    fun getConfigVersion(configId: String): Int = getConfigTrace(configId).version

    /** The data provider of a config code, made by its type. */
    fun newEntityProvider(configId: String, version: Int): DataProvider<*>? =
        getConfig(configId, getConfigType(configId)).also {
            // version is used only in this log line; getConfig is called without isNew, so a
            // cached provider is returned when present.
            logDebug("provider of $configId (version $version): ${it.javaClass.simpleName}")
        }

    /**
     * Runs on the delay thread. For what = 1 it stores the handling time under lastCheckKey, runs
     * the keyed check and clears the current update flag if the check fails. It returns true for
     * every message, so the Handler never falls back to its own handleMessage.
     */
    class DelayHandlerCallback(private val cloudConfigCtrl: CloudConfigCtrl) : Handler.Callback {

        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == 1) {
                cloudConfigCtrl.getDelayController().storeTimestamp(cloudConfigCtrl.lastCheckKey, System.currentTimeMillis())
                // obj is the checkKeys list set in requestUpdate; the !! throws if a message with
                // what = 1 arrives without it.
                val obj = msg.obj!!
                @Suppress("UNCHECKED_CAST")
                if (!cloudConfigCtrl.checkUpdateByKeys(obj as List<String>)) {
                    cloudConfigCtrl.getUpdateFlag().set(false)
                }
            }
            return true
        }
    }

    /**
     * Collects options for one product. build returns a cached controller for the same cache key
     * or constructs, registers services on, initializes and caches a new one.
     */
    class Builder {
        private var useLocalCache: Boolean = false
        private var pendingInit: Boolean = false
        private var versionCode: Int = 0
        private var logHook: Logger.LogHook? = null
        private var areaHost: AreaHostSource? = null
        private var assetFiles: Array<String>? = null
        private var defaultConfigs: Array<out Class<*>>? = null
        private var exceptionHandler: ExceptionHandler? = null
        private var statisticHandler: StatisticHandler? = null
        private var fireUntilFetched: Boolean = false
        private var retryPolicy: RetryPolicy? = null
        private var cacheEnabled: Boolean = false
        private var env = ApiEnv.RELEASE
        private var logLevel = LogLevel.LEVEL_ERROR
        private var area = AreaCode.CN
        private var productId = ""
        private var secondarySettings = ""
        private var interceptors: MutableList<ByteLoader> = CopyOnWriteArrayList()
        private var retryLimit = 100
        private var serviceEnv: ConfigInfoProvider = ConfigInfoProvider.NO_OP
        private var dataProviderFactory: DataProvider.Factory<*> = DataProvider.defaultFactory()
        private var entityConverterFactory: Converter.ConverterFactory =
            DefaultConverters.entityConverterFactory()
        private var callAdapterFactories: MutableList<CallAdapter.Factory> =
            CopyOnWriteArrayList<CallAdapter.Factory>().apply { add(DefaultCallAdapter.factory()) }
        private var idProvider: IdProvider = IdProvider()
        private var httpClient: HttpClient = HttpClient.getDefault()
        private var networkCallback: NetworkCallback? = NetworkCallback.getDefault()
        private var stateListener: ConfigStateListener = ConfigStateListener.getDefault()
        private var channelId: String = ""
        private var packageName: String = ""
        private var options: CloudConfigOptions = CloudConfigOptions.getDefault()
        private var deviceId: String = ""
        private var qTag: String = ""
        private var extraKeys: MutableList<String> = CopyOnWriteArrayList()

        /**
         * A positive versionCode overrides the app's version code. deviceId, once filled from
         * AppInfo, stays in the builder for later builds. The region is trimmed and upper-cased,
         * e.g. " cn " becomes "CN", the build number keeps its last four digits, e.g. 123456
         * becomes 3456, and an empty brand falls back to Build.BRAND.
         */
        private fun buildConfig(params: IdProvider, context: Context): ClientConfig {
            val appInfo = AppInfo(context)
            val appVersionCode = appInfo.versionCode()
            val overrideVersion = versionCode
            val finalVersionCode = if (overrideVersion > 0) overrideVersion else appVersionCode
            if (deviceId.isEmpty()) {
                deviceId = appInfo.deviceId()
            }
            val screenSize = ScreenUtils.getScreenSize(context)
            val channel = if (channelId.isNotEmpty()) channelId else ChannelUtils.getChannelId(context) ?: ""
            val pkgName = if (packageName.isNotEmpty()) packageName else appInfo.packageName()
            val appVersionName = appInfo.appVersionName()
            val region = params.region().trim().uppercase()
            val model = params.model()
            val brand = if (params.brand().isEmpty()) Build.BRAND else params.brand()
            val romVersion = params.romVersion()
            val buildNumber = params.buildNumber() % 10000
            val customParams = params.customParams().toMutableMap()
            return ClientConfig(
                channel,
                region,
                pkgName,
                finalVersionCode,
                romVersion,
                model,
                brand,
                appVersionName = appVersionName,
                buildNumber = buildNumber,
                customParams = customParams,
                deviceId = deviceId,
                screenWidth = screenSize.width(),
                screenHeight = screenSize.height()
            )
        }

        /**
         * Applies nothing from this builder to a cached instance except the log hook, the service
         * env and default configs; every other difference only logs a warning, and the cached
         * services stay.
         */
        private fun checkCachedInstance(instance: CloudConfigCtrl) {
            if (env.ordinal != instance.getApiEnv().ordinal) {
                instance.printWarning("you have set different apiEnv with same cloudInstance[$productId], current env is ${instance.getApiEnv()}")
            }
            if (httpClient != instance.getService(HttpClient::class.java)) {
                instance.printWarning("you have reset httpClient with cloudInstance[$productId]")
            }
            val handler = exceptionHandler
            if (handler != null && handler != instance.getService(ExceptionHandler::class.java)) {
                instance.printWarning("you have reset ExceptionHandler with cloudInstance[$productId]")
            }
            val statistic = statisticHandler
            if (statistic != null && statistic != instance.getService(StatisticHandler::class.java)) {
                instance.printWarning("you have reset StatisticHandler with cloudInstance[$productId]")
            }
            val policy = retryPolicy
            if (policy != null && policy != instance.getService(RetryPolicy::class.java)) {
                instance.printWarning("you have reset IRetryPolicy with cloudInstance[$productId]")
            }
            val callback = networkCallback
            if (callback != null && callback != instance.getService(NetworkCallback::class.java)) {
                instance.printWarning("you have reset INetworkCallback with cloudInstance[$productId]")
            }
            if (dataProviderFactory != instance.configFactory) {
                instance.printWarning("you have set different dataProviderFactory with same cloudInstance[$productId]..")
            }
            if (entityConverterFactory != instance.entityConverterFactory) {
                instance.printWarning("you have set different entityConverterFactory with same cloudInstance[$productId]..")
            }
            // List equality compares the factories element by element.
            if (callAdapterFactories != instance.callAdapterFactories) {
                instance.printWarning("you have set different entityAdaptFactories with same cloudInstance[$productId]..")
            }
            val hook = logHook
            if (hook != null) {
                instance.logger.setLogHook(hook)
            }
            if (serviceEnv != ConfigInfoProvider.NO_OP) {
                val configs = defaultConfigs
                if (configs != null && configs.isNotEmpty()) {
                    instance.setServiceEnv(serviceEnv, *configs)
                }
            }
            // May start an update request on the cached instance.
            instance.appendDefaultConfigs(defaultConfigs)
            instance.logger.info("CloudConfig", "use cached cloudConfig Instance...")
        }

        /**
         * Same as buildConfig except that the process name takes the package-name slot and the
         * packageName override is not consulted.
         */
        private fun buildFallbackConfig(params: IdProvider, context: Context): ClientConfig {
            val appInfo = AppInfo(context)
            val appVersionCode = appInfo.versionCode()
            val overrideVersion = versionCode
            val finalVersionCode = if (overrideVersion > 0) overrideVersion else appVersionCode
            if (deviceId.isEmpty()) {
                deviceId = appInfo.deviceId()
            }
            val screenSize = ScreenUtils.getScreenSize(context)
            val channel = if (channelId.isNotEmpty()) channelId else ChannelUtils.getChannelId(context) ?: ""
            val processName = appInfo.processName()
            val appVersionName = appInfo.appVersionName()
            val region = params.region().trim().uppercase()
            val model = params.model()
            val brand = if (params.brand().isEmpty()) Build.BRAND else params.brand()
            val romVersion = params.romVersion()
            val buildNumber = params.buildNumber() % 10000
            val customParams = params.customParams().toMutableMap()
            return ClientConfig(
                channel,
                region,
                processName,
                finalVersionCode,
                romVersion,
                model,
                brand,
                appVersionName = appVersionName,
                buildNumber = buildNumber,
                customParams = customParams,
                deviceId = deviceId,
                screenWidth = screenSize.width(),
                screenHeight = screenSize.height()
            )
        }

        fun setLogLevel(level: LogLevel): Builder {
            this.logLevel = level
            return this
        }

        fun setAssetFiles(vararg assetFiles: String): Builder {
            // Copies the vararg into a new array; build turns each entry into an AssetByteLoader.
            this.assetFiles = arrayOf(*assetFiles)
            return this
        }

        fun setAreaHost(areaHost: AreaHostSource): Builder {
            this.areaHost = areaHost
            return this
        }

        /**
         * The classes are stored even when serviceEnv is null; they also become the instance's
         * config classes and default configs.
         */
        fun setServiceEnv(serviceEnv: ConfigInfoProvider?, vararg configs: Class<*>): Builder {
            this.defaultConfigs = configs
            if (serviceEnv != null) {
                this.serviceEnv = serviceEnv
            }
            return this
        }

        fun setExceptionHandler(handler: ExceptionHandler): Builder {
            this.exceptionHandler = handler
            return this
        }

        fun setStatisticHandler(handler: StatisticHandler, version: Int): Builder {
            this.statisticHandler = handler
            return this
        }

        fun setIdProvider(idProvider: IdProvider): Builder {
            this.idProvider = idProvider
            // The channel id is read once here; a later change in the provider is not seen by
            // buildConfig.
            this.channelId = idProvider.channelId()
            return this
        }

        fun setEnv(apiEnv: ApiEnv): Builder {
            this.env = apiEnv
            // A debug env raises logging to verbose; a later setLogLevel call can lower it again.
            if (apiEnv.isDebug()) {
                setLogLevel(LogLevel.LEVEL_VERBOSE)
            }
            return this
        }

        fun setHttpClient(httpClient: HttpClient): Builder {
            this.httpClient = httpClient
            return this
        }

        fun setStateListener(stateListener: ConfigStateListener): Builder {
            this.stateListener = stateListener
            return this
        }

        fun setProductId(productId: String): Builder {
            this.productId = productId
            return this
        }

        @Synchronized
        fun build(context: Context): CloudConfigCtrl {
            // A blank productId throws IllegalArgumentException before anything is built.
            require(!productId.isBlank()) { "ensure you have set correct product id before use configs!" }
            var appContext: Context? = ContextUtils.applicationContext(context)
            if (appContext == null) {
                appContext = context
            }
            val key = idProvider.cacheKey(productId)
            // A missing key or a cleared weak reference both lead to a new instance.
            val cached = cache[key]?.get()
            if (cached != null) {
                checkCachedInstance(cached)
                return cached
            }

            // Without an explicit host, debug envs use the env's host and others the area's host.
            if (areaHost == null) {
                areaHost = if (env.isDebug()) {
                    SimpleAreaHost(env.host())
                } else {
                    area.areaHost()
                }
            }

            val assets = assetFiles
            if (assets != null) {
                // Appends to the builder's interceptor list, which is the same list given to the
                // instance.
                interceptors.addAll(assets.map { AssetByteLoader(appContext, it) })
            }

            // Debug mode forces verbose logging whatever level was set.
            if (DebugUtils.isDebugMode()) {
                logLevel = LogLevel.LEVEL_VERBOSE
            }
            val logger = Logger(logLevel, "NearX.CloudConfig($productId)")
            val hook = logHook
            if (hook != null) {
                logger.setLogHook(hook)
            }
            LogUtils.setLogger(logger)

            val ctrlContext = ContextUtils.applicationContext(appContext) ?: appContext

            // Positional order matters: retryLimit fills sourceType, channelId fills tag,
            // buildConfig supplies settingsConfig and buildFallbackConfig supplies settings.
            val instance = CloudConfigCtrl(
                ctrlContext, env, logger, retryLimit, dataProviderFactory, entityConverterFactory,
                callAdapterFactories, interceptors,
                defaultConfigs?.toMutableList() ?: CopyOnWriteArrayList(),
                productId, secondarySettings,
                buildConfig(idProvider, appContext),
                buildFallbackConfig(idProvider, appContext),
                fireUntilFetched, cacheEnabled, channelId, useLocalCache, pendingInit, options, qTag, extraKeys
            )

            // Without a custom handler an EventRecorder is registered, so
            // getService(StatisticHandler) is non-null after build.
            instance.setService(
                StatisticHandler::class.java,
                statisticHandler ?: EventRecorder(appContext, logger)
            )

            val handler = exceptionHandler
            if (handler != null) {
                instance.setService(ExceptionHandler::class.java, handler)
            }

            instance.setService(HttpClient::class.java, httpClient)
            // Non-null here because it was defaulted above.
            instance.setService(AreaHostSource::class.java, areaHost!!)
            instance.setService(RetryPolicy::class.java, retryPolicy ?: DefaultRetryPolicy())
            // May register null, which makes isNetworkAvailable return false.
            instance.setService(NetworkCallback::class.java, networkCallback)
            instance.setService(ConfigStateListener::class.java, stateListener)

            val configs = defaultConfigs
            if (configs != null && configs.isNotEmpty()) {
                instance.setServiceEnv(serviceEnv, *configs)
            }
            AppMonitor.init(appContext)
            // Services are registered first because startConfigs reads them; on the main thread
            // initialization continues in the background after build returns.
            instance.initialize()
            // Stored only after initialize, and as a weak reference, so the cached instance can be
            // collected once no caller holds it.
            cache[key] = WeakReference(instance)
            return instance
        }
    }

    companion object {
        /**
         * Minimum gap in ms between gateway-driven requests; private to the companion, so one
         * value serves every instance.
         */
        private var gatewayCheckInterval = 90000

        /**
         * Created lazily on first access and shared by all builders; values are weak references to
         * controllers.
         */
        val cache: ConcurrentHashMap<CacheKey, WeakReference<CloudConfigCtrl>> by lazy {
            ServiceCacheFactory()
        }
    }
}
