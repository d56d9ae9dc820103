/*
 * Runs configuration update rounds for a product and reports their progress. requestUpdateConfigs
 * hands work to an executor and builds one check item per key from its cached and local versions.
 * It then takes one of two paths. The kit path is syncRemoteKitConfigs, loadAllKitSource,
 * applyKitConfig and reportKitResult. The server path is doCheckUpdateV3, downloadUpdatedConfigs,
 * downloadAndApplyConfig and reportDownloadResult. The kit path falls back to a server check when
 * returned codes leave keys without a local version. The paths share checkingCodes with
 * lastCheckTime to throttle repeated checks, downloadingCodes under lock, and networkFlags, which
 * decide the network type saved after a failed round.
 */
package com.heytap.nearx.tangramconfig.task

import android.content.Context
import android.text.TextUtils
import com.heytap.baselib.utils.SecurityUtils
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHostSource
import com.heytap.nearx.tangramconfig.api.ConfigStateListener
import com.heytap.nearx.tangramconfig.bean.BatchCheckUpdateConfigResponse
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.tangramconfig.bean.ConfigInfo
import com.heytap.nearx.tangramconfig.bean.ConfigResult
import com.heytap.nearx.tangramconfig.bean.ConfigState
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.bean.toBuffered
import com.heytap.nearx.tangramconfig.bean.toSink
import com.heytap.nearx.tangramconfig.bean.toSource
import com.heytap.nearx.tangramconfig.http.HttpClient
import com.heytap.nearx.tangramconfig.kit.KitCallback
import com.heytap.nearx.tangramconfig.kit.KitSyncClient
import com.heytap.nearx.tangramconfig.kit.bean.KitProductConfig
import com.heytap.nearx.tangramconfig.network.NetworkUtil
import com.heytap.nearx.tangramconfig.reactive.ExecutorHolder
import com.heytap.nearx.tangramconfig.record.TimeStore
import com.heytap.nearx.tangramconfig.task.handler.ConfigDownloader
import com.heytap.nearx.tangramconfig.task.handler.ConfigHandler
import com.heytap.nearx.tangramconfig.task.handler.DownloadResult
import com.heytap.nearx.tangramconfig.task.handler.InlineContentHandler
import com.heytap.nearx.tangramconfig.trace.TaskRecorder
import com.heytap.nearx.tangramconfig.util.StringUtil
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * errorReporter receives per-config lifecycle events such as checking, loading, failure and
 * update. errorListener creates a TaskRecorder for each item, takes statistics events and gets
 * unexpected exceptions. publicKey is used here for ECDSA verification and is also passed to the
 * downloader and inline handler.
 */
class ConfigUpdateManager(
    private val checker: UpdateChecker,
    private val configCache: ConfigRepository,
    private val client: CloudConfigCtrl,
    private val errorReporter: ConfigStateListener,
    private val httpClient: HttpClient,
    private val urlProvider: AreaHostSource,
    private val timeStore: TimeStore,
    private val publicKey: String, private val errorListener: ConfigListener
) {
    /**
     * Time of the last check that doCheckUpdateV3 accepted, read and written only inside
     * synchronized(checkingCodes). It starts at 0, so the first check is never throttled.
     */
    private var lastCheckTime: Long = 0
    /**
     * Codes whose download has started. They are added before each download and removed by
     * onDownloadFinished, always while holding lock.
     */
    private val downloadingCodes = CopyOnWriteArrayList<String>()
    /**
     * Zero-length array used only as the monitor for downloadingCodes.
     */
    private val lock = ByteArray(0)
    /**
     * Codes with a check request in flight. doCheckUpdateV3 leaves them out of new requests and
     * removes them once the checker returns.
     */
    private val checkingCodes = CopyOnWriteArraySet<String>()
    /**
     * Network hints gathered while downloading: 1 when a WIFI-only item could not download or
     * failed on WIFI, 0 when a failure happened with an UNKNOWN network. doCheckUpdateV3 reads and
     * clears them after a failed round.
     */
    private val networkFlags = CopyOnWriteArrayList<Int>()
    private val logger = client.logger
    /**
     * Filter over keys. requestUpdateConfigs asks it which keys to process, and finishCheck and
     * the kit callback remove keys from it again.
     */
    private val kitTracker = TaskFilter(client)

    private fun log(msg: Any?, tag: String = "DataSource") {
        logger.info(tag, "$msg")
    }

    /**
     * Reads the version that check items send as "version" and that is compared with remote item
     * versions.
     */
    private fun getCachedVersion(key: String): Int {
        return configCache.cachedVersion(key)
    }

    /**
     * Reads the version that check items send as "config_version"; Int.MIN_VALUE here is what
     * checkConfigList treats as missing.
     */
    private fun getLocalConfigVersion(key: String): Int {
        return configCache.localConfigVersion(key)
    }

    /**
     * Copies the kit file at cachePath to a "temp_file" path built from the config code and
     * version, then returns that path. A null kitInfo or cachePath throws, and applyKitConfig's
     * catch handles it.
     */
    private fun copyKitToLocal(cachePath: String?, kitInfo: ConfigInfo?): String {
        val fileSrc = configCache.configFilePath(
            kitInfo?.configCode()!!, kitInfo?.version()!!, suffix = "temp_file"
        )
        log("copyKitToLocal $cachePath")
        val tmp = File(fileSrc)
        // use closes both the source and the sink, including when writeAll throws.
        File(cachePath).source().buffer().use { source ->
            tmp.sink().buffer().use { sink ->
                sink.writeAll(source)
            }
        }
        log("copyKitToLocal ${tmp.name}")
        return fileSrc
    }

    /**
     * Checks the ECDSA signature of a packaged file and writes its content to a "temp_config" path
     * keyed by dst and the header version. The source file is deleted and the new path returned.
     * The result is an empty string when src is null, the signature fails, dst is null (fileSrc!!
     * throws) or any read or write throws.
     */
    private fun verifyConfigFile(src: String?, dst: String?): String {
        if (src == null) return ""
        var buffer: okio.BufferedSource? = null
        try {
            // Layout: two shorts, total length, a skipped block, version, one byte, content, signature
            buffer = File(src).toSource().toBuffered()
            buffer.readShort()
            buffer.readShort()
            val endIndex = buffer.readInt()
            val signLen = buffer.readShort()
            buffer.readByteArray(signLen.toLong())

            val cryptographic = buffer.readInt()
            buffer.readByte()
            // Content length is endIndex minus the signLen short (2), the skipped block (signLen),
            // the version int (4) and the single byte (1). For example, endIndex 100 and signLen
            // 20 give 100-2-20-4-1 = 73 bytes.
            val contentBytes = buffer.readByteArray((endIndex - 2 - signLen - 4 - 1).toLong())
            // Whatever follows the content, up to end of file, is taken as the signature.
            val signBytes = buffer.readByteArray()
            buffer.close()
            val security = SecurityUtils.ECDSA.verify(signBytes, contentBytes, publicKey)
            if (!security) {
                return ""
            }
            val fileSrc = if (dst != null) {
                configCache.configFilePath(dst, cryptographic, suffix = "temp_config")
            } else {
                null
            }
            val sink = File(fileSrc!!).toSink().toBuffered()
            sink.write(contentBytes)
            sink.flush()
            sink.close()
            // The source is deleted only after the verified content has been written and closed,
            // so a failure before this point leaves it in place.
            File(src).delete()
            return fileSrc
        } catch (e: Throwable) {
            buffer?.close()
            return ""
        }
    }

    /**
     * Sends one batch check for configList and downloads the items the server reports. Every exit,
     * including early returns and exceptions, passes through finally into finishCheck(keyList).
     */
    private fun doCheckUpdateV3(
        context: Context,
        configList: List<CheckUpdateConfigItem>,
        productId: String,
        keyList: List<String>
    ) {
        try {
            log("doCheckUpdateV3 will checking $configList")
            log("doCheckUpdateV3 will checking $keyList")
            // Without network, no request is made and only state 100 is notified before
            // finishCheck.
            if (client.isNetworkAvailable()) {
                log("doCheckUpdateV3 will checking under network is OK !")
                val checkList: List<CheckUpdateConfigItem>
                synchronized(checkingCodes) {
                    // Codes already being checked by another call are left out, so one code is
                    // never in two requests at once.
                    checkList = configList.filter { !checkingCodes.contains(it.config_code) }
                    // Nothing new to check and the last check was less than 15 seconds ago
                    val isReducedCheck = (System.currentTimeMillis() - lastCheckTime) <= 15000L
                    // Only an empty list within the 15 s window is skipped. For example, with the
                    // last check at t=0, a call at t=10 s whose codes are all in flight returns
                    // here, while the same call at t=20 s still sends an empty request.
                    if (checkList.isEmpty() && isReducedCheck) {
                        return
                    }
                    lastCheckTime = System.currentTimeMillis()
                    // Each newly claimed code is announced through onConfigVersionChecking as it
                    // is registered.
                    checkingCodes.addAll(checkList.map { item ->
                        val code = item.config_code
                        errorReporter.onConfigVersionChecking(code.toString())
                        code
                    })
                }
                log("will checking $checkList", "RequestV3")
                val checkUrl = urlProvider.getUrl()
                log("will url $checkUrl", "RequestV3")
                // 拼接检查更新地址
                val baseUrl = if (checkUrl.contains("/v5/sdk/%scheckUpdate")) {
                    StringUtil.format(checkUrl, "$productId/")
                } else {
                    // When the URL lacks the check path, the path template is appended. In both
                    // cases the %s placeholder is formatted with productId followed by a slash.
                    val fullUrl = "$checkUrl/v5/sdk/%scheckUpdate"
                    log("will add url $fullUrl", "RequestV3")
                    StringUtil.format(fullUrl, "$productId/")
                }
                log("++ will url : $baseUrl", "RequestV3")

                // The request carries the stored product version together with each item's local
                // and cached versions.
                val batchResponse: BatchCheckUpdateConfigResponse? =
                    checker.checkUpdate(baseUrl, checkList, configCache.productVersion())
                // Codes are released as soon as the checker returns, before the response is looked
                // at, so later calls may check them again.
                synchronized(checkingCodes) {
                    checkingCodes.removeAll(checkList.map { it.config_code })
                }
                if (batchResponse == null) {
                    log("batchResponse is null , update exception : $checkList", "Request")
                    client.notifyUpdateState(100)
                    return
                }
                // Result code 200 with at least one product uses the first product. Code 200 with
                // no product means nothing needs updating, so it notifies and returns. Any other
                // code yields null and is handled as a failed check.
                val responseV3 = if (batchResponse.error_code == 200
                    && batchResponse.product != null && batchResponse.product.size > 0
                ) {
                    batchResponse.product[0]
                } else if (batchResponse.error_code == 200) {
                    log("batchResponse local configs is newest, nothing configs $checkList need to update !", "Request")
                    client.configNotifier().onConfigChanged(ConfigState("noneedupdate", -1, 0, 0, 0))
                    notifyUpdateResult(ConfigResult(keyList, 100), ConfigState("noneedupdate", -1, 0, 0, 0))
                    return
                } else {
                    null
                }
                if (responseV3 == null) {
                    log("responseV3 is null , can not update configs : $checkList", "Request")
                    reportCheckFailed(checkList)
                    notifyUpdateResult(ConfigResult(keyList, 100), ConfigState("noneedupdate", -1, 0, 0, 0))
                    return
                }

                val item = responseV3.item
                if (item == null || item.isEmpty()) { // 返回的更新项为空，也无需更新，但需要记录新的产品版本号
                    log("config update list is empty, need not to pull new configs", "Request")
                    reportCheckFailed(checkList)
                    // Only a positive product version is stored; null or non-positive values keep
                    // the old one.
                    responseV3.product_version?.run {
                        if (this > 0) {
                            configCache.saveProductVersion(this)
                        }
                    }
                    notifyUpdateResult(
                        ConfigResult(
                            responseV3.product_version,
                            productId,
                            keyList,
                            extractItemCodes(responseV3.item),
                            100
                        )
                    )
                    return
                }
                // A positive product version starts the download stage; progress 4 is announced
                // before any item is downloaded.
                val maxVersion = responseV3.product_version
                if (maxVersion != null && maxVersion > 0) {
                    notifyUpdateResult(
                        ConfigResult(
                            responseV3.product_version,
                            productId,
                            keyList,
                            extractItemCodes(responseV3.item),
                            4
                        ),
                        ConfigState("noneedupdate", -1, 0, 0, 0)
                    )

                    val isUpdateSuccess =
                        downloadUpdatedConfigs(keyList, context, responseV3.item, productId, responseV3)

                    // Success requires every item in downloadUpdatedConfigs to succeed. It stores
                    // the product version, resets the network type to -1, sends the final 100 with
                    // "updatefinish" and resets timeStore.
                    if (isUpdateSuccess) {
                        configCache.saveProductVersion(responseV3.product_version)
                        configCache.saveNetworkType(-1)
                        notifyUpdateResult(
                            ConfigResult(
                                responseV3.product_version,
                                productId,
                                keyList,
                                extractItemCodes(responseV3.item),
                                100
                            ),
                            ConfigState("updatefinish", -1, 0, 0, 0)
                        )
                        timeStore.reset()
                    } else {
                        // After a failure, the saved network type is 1 if any WIFI hint was
                        // recorded this round, otherwise 0. The flags are then cleared for the
                        // next round.
                        if (networkFlags.contains(1)) {
                            configCache.saveNetworkType(1)
                        } else {
                            configCache.saveNetworkType(0)
                        }
                        networkFlags.clear()
                        // The fail time is skipped only when the type is 1 and the update is
                        // overdue. For example, a WIFI-only item refused on mobile data sets type
                        // 1, so an overdue update records no fail time.
                        if (configCache.networkType() != 1 || !configCache.isUpdateOverdue()) {
                            timeStore.saveFailTime(System.currentTimeMillis().toString())
                        }
                    }
                    // Repository state is persisted after both the success and the failure branch.
                    configCache.persist()
                    return
                }
                // Reached when product_version is null or not positive. Items with version ≤ 0 are
                // reported as backend errors, and a null version throws into the outer catch.
                log("unavailable checkUpdate Request, maxVersion is 0", "Request")
                responseV3.item?.filter { it.version!! <= 0 }?.forEach { configItem ->
                    val code: String = configItem.config_code
                    reportBackendError(code, configItem.type)
                }
            } else {
                log("business forbid network using !")
                client.notifyUpdateState(100)
            }
        } catch (e: Throwable) {
            // Any exception turns into a "noneedupdate" notification plus onUnexpectedException;
            // finishCheck still runs from finally.
            notifyUpdateResult(ConfigResult(keyList, 100), ConfigState("noneedupdate", -1, 0, 0, 0))
            log("checkUpdateRequest failed exist exception !", "Request")
            errorListener.onUnexpectedException(e.message ?: "", e)
        } finally {
            finishCheck(keyList)
        }
    }

    /**
     * Closes a check round: notifies state 100 and removes keyList from kitTracker, the same
     * filter that requestUpdateConfigs consults.
     */
    private fun finishCheck(keyList: List<String>) {
        log("checkUpdateRequest end !")
        client.notifyUpdateState(100)
        kitTracker.remove(keyList)
    }

    /**
     * Reports load failure -5 for an item whose remote version brings nothing new compared with
     * the local copy.
     */
    private fun reportConfigExists(item: UpdateConfigItem) {
        val type: Int = item.type
        val code: String = item.config_code
        errorReporter.onConfigLoadFailed(type, code, -5, IllegalArgumentException("配置项已存在。"))
    }

    /**
     * The code argument is a version (local or remote, depending on the caller) placed in the
     * failure message; the item type defaults to 0.
     */
    private fun reportVersionMismatch(item: UpdateConfigItem, code: Int) {
        val msg = "${item.config_code}$code]，请检查对应配置项是否正确！！"
        errorReporter.onConfigLoadFailed(item.type ?: 0, item.config_code, -8, IllegalArgumentException(msg))
    }

    /**
     * Forwards progress to the notifier only if one is returned; state defaults to "noneedupdate".
     */
    private fun notifyUpdateResult(dataResult: ConfigResult, state: ConfigState = ConfigState("noneedupdate", -1, 0, 0, 0)) {
        if (client.configNotifier() != null) client.configNotifier().onProgress(dataResult, state)
    }

    /**
     * Logs a warning and reports failure -2; a null name throws from name!!.
     */
    private fun reportBackendError(name: String?, type: Int?) {
        val msg = "$name]，请检查配置后台对应配置项是否正确！！"
        logger.warn("DataSource", msg)
        errorReporter.onConfigLoadFailed(type ?: 0, name!!, -2, IllegalArgumentException(msg))
    }

    /**
     * Removes src from downloadingCodes under lock; an unknown src changes nothing.
     */
    fun onDownloadFinished(src: String, type: Int, code: Int) {
        synchronized(lock) {
            if (downloadingCodes.contains(src)) {
                downloadingCodes.remove(src)
            }
        }
    }

    /**
     * Returns true when every non-empty code has a local config version other than Int.MIN_VALUE,
     * and false at the first code without one. Empty codes and an empty list count as present. For
     * example, ["a", ""] with no local "a" gives false.
     */
    private fun checkConfigList(configList: List<String>): Boolean {
        for (code in configList) {
            if (code.isNullOrEmpty() || configCache.localConfigVersion(code) != Int.MIN_VALUE) {
                continue
            }
            log("checkConfigList 本地没有的配置configcode : $code")
            return false
        }
        return true
    }

    /**
     * Records one fail time for the whole list, then reports failure -101 for each item; a null
     * config_code throws.
     */
    private fun reportCheckFailed(configList: List<CheckUpdateConfigItem>) {
        timeStore.saveFailTime(System.currentTimeMillis().toString())
        for (item in configList) {
            errorReporter.onConfigLoadFailed(
                0,
                item.config_code!!,
                -101,
                IllegalStateException("${item.config_code} 请求检查更新出错.....")
            )
        }
    }

    /**
     * Null or empty input returns a new empty list.
     */
    private fun extractItemCodes(list: List<UpdateConfigItem>): List<String> {
        if (!list.isNullOrEmpty()) {
            return list.map { it.config_code }
        }
        return ArrayList()
    }

    /**
     * Skips kit items with no config item or no code; any exception while walking the list yields
     * an empty list.
     */
    private fun extractConfigCodes(list: List<RemoteKitItem>?): List<String> {
        if (!list.isNullOrEmpty()) {
            return try {
                val codes = ArrayList<String>()
                for (kitItem in list) {
                    val item = kitItem.configItem()
                    if (item != null) {
                        val code = item.config_code
                        if (code != null) {
                            codes.add(code)
                        }
                    }
                }
                codes
            } catch (e: Throwable) {
                ArrayList()
            }
        }
        return ArrayList()
    }

    /**
     * Downloads and applies one server item. Items without inline content go through
     * ConfigDownloader and items with content go through InlineContentHandler. Successful results
     * of type 1, 2 or 3 are handed to ConfigHandler. The returned success comes from the recorder
     * state via reportDownloadResult, not from downloadRet.
     */
    private fun downloadAndApplyConfig(
        context: Context,
        item: UpdateConfigItem,
        responseV3: CheckUpdateConfigResponse
    ): Boolean {

        var isUpdateSuccess = false

        val networkType = NetworkUtil.networkType(context)

        val taskRecorder = errorListener.createRecorder(item)
        val type = "${item.config_code}]"
        log(
            "检查网络状态: 当前为「" + (if (item.download_under_wifi == 1) "" else "有网络均可下载") + '」',
            type
        )

        // A WIFI-only item on any other network records hint 1 and error -12, reports the failure
        // to both listeners and returns false. reportDownloadResult is not called here, so no
        // statistics event is sent.
        if (item.download_under_wifi != null && item.download_under_wifi == 1) {
            if (item.download_under_wifi != 1 || networkType != "WIFI") {
                networkFlags.add(1)
                taskRecorder.setErrorCode(-12)
                errorReporter.onConfigLoadFailed(
                    item.type!!,
                    item.config_code!!,
                    taskRecorder.errorCode(),
                    IllegalStateException("$networkType] 与下载配置项：${item.config_code} 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络...")
                )
                // The version sent is config_version when version is positive, otherwise version
                // itself; the same rule recurs wherever a ConfigState is built from an item.
                client.configNotifier().onConfigFailed(
                    ConfigState(
                        item.config_code,
                        item.type,
                        item.version,
                        if (item.version > 0) item.config_version else item.version,
                        responseV3.product_version,
                        "当前设备网络类型 [$networkType] 与下载配置项：${item.config_code} 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络..."
                    )
                )
                return isUpdateSuccess
            }
        }
        try {
            // Inline content skips the network download; it is still handed the public key.
            val downloadRet: DownloadResult = if (item.content == null) {
                ConfigDownloader(
                    configCache,
                    httpClient, taskRecorder, item, publicKey, timeStore.downloadTimeout().toInt()
                ).download()
            } else {
                InlineContentHandler(
                    configCache, taskRecorder, item,
                    publicKey
                ).process()
            }
            if (downloadRet.isSuccess()) {
                log(
                    "${downloadRet.configInfo()?.configCode()}]下载校验成功，文件目录为: ${downloadRet.filePath()}",
                    type
                )
                // Types 1, 2 and 3 are handled the same way; any other type is only logged, and
                // the item is then judged by the recorder state alone.
                when (item.type) {
                    2 -> {
                        log("${downloadRet.configInfo()?.configCode()}] 并存放至文件目录", type)
                        ConfigHandler(configCache, downloadRet, taskRecorder).handle()
                    }
                    1 -> {
                        log("${downloadRet.configInfo()?.configCode()}", type)
                        ConfigHandler(configCache, downloadRet, taskRecorder).handle()
                    }
                    3 -> {
                        log("${downloadRet.configInfo()?.configCode()}", type)
                        ConfigHandler(configCache, downloadRet, taskRecorder).handle()
                    }
                    else -> log("未知的配置项${downloadRet.configInfo()?.configCode()}", type)
                }
            } else {
                log("${downloadRet.configInfo()?.configCode()}", type)
            }
        } catch (t: Throwable) {
            // The recorder gets the exception first, and finally still calls reportDownloadResult
            // so the failure and statistics are reported. The method returns false whatever that
            // report says.
            try {
                taskRecorder.onException(t)
            } finally {
                reportDownloadResult(context, item, responseV3, taskRecorder, type)
            }
            return isUpdateSuccess
        }
        isUpdateSuccess = reportDownloadResult(context, item, responseV3, taskRecorder, type)
        return isUpdateSuccess
    }

    /**
     * Turns the recorder state into notifications. On failure it reports to both listeners and
     * adds network hints. On success it stores the new config version and sends onConfigChanged.
     * The statistics event goes out in both cases when the recorder builds a map.
     */
    private fun reportDownloadResult(
        context: Context,
        item: UpdateConfigItem,
        responseV3: CheckUpdateConfigResponse,
        taskRecorder: TaskRecorder,
        type: String
    ): Boolean {
        val isUpdateSuccess: Boolean
        if (!taskRecorder.isSuccess()) {
            errorReporter.onConfigLoadFailed(
                item.type!!,
                item.config_code!!,
                taskRecorder.errorCode(),
                IllegalStateException("${item.config_code}${taskRecorder.errorMessage()}")
            )
            client.configNotifier().onConfigFailed(
                ConfigState(
                    item.config_code,
                    item.type,
                    item.version,
                    if (item.version > 0) item.config_version else item.version,
                    responseV3.product_version,
                    "${item.config_code}${taskRecorder.errorMessage()}"
                )
            )
            val currentNetwork = NetworkUtil.networkType(context)
            log("cloudConfig:[${item.config_code!!}].... 下载失败了,当前网络状态：$currentNetwork", type)
            // These hints feed the network type that doCheckUpdateV3 saves after a failed round.
            if (currentNetwork == "UNKNOWN") {
                networkFlags.add(0)
            }
            if (currentNetwork == "WIFI" && item.download_under_wifi == 1) {
                networkFlags.add(1)
            }
            isUpdateSuccess = false
        } else {
            log(
                "cloudConfig:[${item.config_code!!}].... 下载成功了, 更新configcode:${item.config_code}的config_max_version:${item.version}",
                type
            )
            // The stored config version follows the same rule: config_version for a positive
            // version, otherwise the version itself.
            configCache.updateConfigVersion(
                item.config_code,
                if (item.version > 0) item.config_version else item.version
            )
            client.configNotifier().onConfigChanged(
                ConfigState(
                    item.config_code,
                    item.type,
                    item.version,
                    if (item.version > 0) item.config_version else item.version,
                    responseV3.product_version
                )
            )
            isUpdateSuccess = true
        }
        val eventMap = taskRecorder.buildEventMap(context)
        if (eventMap != null) {
            errorListener.onStatEvent(context, "10010", "10011", eventMap)
        }
        return isUpdateSuccess
    }

    /**
     * Logs the mode and returns its negation; callers use it to allow a fallback server check.
     */
    private fun isNotForceKitMode(): Boolean {
        val isForce = client.kitManager().isForceKitMode()
        log("isForceKitMode $isForce")
        return !isForce
    }

    /**
     * Applies kit items the way downloadUpdatedConfigs applies server items. A positive version is
     * applied when it is not older than the local one. Version -1 deletes the local file, -2 is a
     * backend error and 0 is failure -3. Progress is reported after each item. It returns true
     * only if every applied item succeeded.
     */
    private fun loadAllKitSource(
        keyList: List<String>,
        context: Context,
        itemList: List<RemoteKitItem>,
        productId: String,
        productVersion: Int
    ): Boolean {
        val size = itemList.size
        var isSuccess = true
        var index = 0
        for (kitItem in itemList) {
            val version = kitItem.configItem()?.version ?: 0
            // An item without a config item or code throws here; this loop has no catch, so the
            // exception leaves the method.
            val configCode = kitItem.configItem()?.config_code!!
            val localVersion = getCachedVersion(configCode)
            log("loadAllKitSource config code : ${kitItem.configItem()?.config_code}")
            log("loadAllKitSource local configCacheVersion : $localVersion")
            log("loadAllKitSource kit : ${kitItem.configItem()?.config_version}")
            // Every kit item advances index, so progress counts the full list.
            index++
            var configType = 3
            if (version > 0) {
                // Equal versions are skipped only without inline content. For example, local 3 and
                // remote 5 applies, local 5 and remote 5 with content applies, and local 7 and
                // remote 5 reports a mismatch for type 3 or "exists" otherwise.
                if (localVersion == version && kitItem.configItem()?.content == null) {
                    kitItem.configItem()?.let { reportConfigExists(it) }
                } else if (localVersion <= version) {
                    log("$kitItem", "Down[${kitItem.configItem()!!.config_code}]")
                    errorReporter.onConfigLoading(
                        kitItem.configItem()?.type!!,
                        kitItem.configItem()?.config_code!!,
                        version
                    )
                    synchronized(lock) {
                        downloadingCodes.add(kitItem.configItem()!!.config_code!!)
                    }
                    // The non-short-circuit and keeps applying later items after a failure while
                    // remembering the failure.
                    isSuccess = isSuccess and applyKitConfig(context, kitItem, productVersion)
                } else if (kitItem.configItem()?.type == 3) {
                    reportVersionMismatch(kitItem.configItem()!!, localVersion)
                } else {
                    kitItem.configItem()?.let { reportConfigExists(it) }
                }
            } else if (version == -1) {
                if (kitItem.configItem()?.type == 3) {
                    reportVersionMismatch(kitItem.configItem()!!, localVersion)
                } else {
                    val code = kitItem.configItem()?.config_code!!
                    // With no type, the type-1 path is probed first and then the type-2 path; the
                    // default stays 3. For example, if only the type-2 file exists, configType
                    // becomes 2.
                    if (kitItem.configItem()?.type == null) {
                        val path = configCache.configFilePath(code, getCachedVersion(code), 1)
                        if (File(path).exists()) {
                            configType = 1
                        } else {
                            val path2 =
                                configCache.configFilePath(code, getCachedVersion(code), 2)
                            if (File(path2).exists()) {
                                configType = 2
                            }
                        }
                    } else {
                        configType = kitItem.configItem()?.type!!
                    }
                    val path = configCache.configFilePath(code, getCachedVersion(code), configType)
                    val file = File(path)
                    if (file.exists()) {
                        configCache.deleteConfig(code, configType, file)
                        log("start delete local ConfigItem: $file", "Clean")
                        // Deletion is reported with the download result's config info; a null
                        // download result throws from !!.
                        val configInfo = kitItem.downloadResult()!!.configInfo()
                        if (configInfo != null) {
                            errorReporter.onConfigUpdated(configInfo.type, configInfo.name, -1, file.path)
                        }
                    } else {
                        log("unavailable module was found $code", "Clean")
                        kitItem.configItem()?.let { reportVersionMismatch(it, version) }
                    }
                }
            } else if (version == -2) {
                val itemType = kitItem.configItem()!!.type
                val code = kitItem.configItem()!!.config_code!!
                reportBackendError(code, 0)
            } else if (version == 0) {
                val code = kitItem.configItem()!!.config_code!!
                val msg = "$code]，请检查对应配置项是否正确！！"
                logger.warn("DataSource", msg)
                val itemType = kitItem.configItem()!!.type
                errorReporter.onConfigLoadFailed(
                    0,
                    kitItem.configItem()?.config_code!!,
                    -3,
                    IllegalArgumentException(msg)
                )
            }
            // Progress is clamped to 5..99. For example, with 40 items, index 1 gives 2.5 → 5 and
            // index 40 gives 100 → 99, so 100 is sent only by the caller's final notification.
            var percent = index.toFloat() / size * 100
            if (percent < 5.0F) {
                percent = 5.0F
            }
            if (percent >= 100.0F) {
                percent = 99.0F
            }
            try {
                log("$percent", "Down[${kitItem.configItem()?.config_code}]")
                val configItems = extractConfigCodes(itemList)
                val result = ConfigResult(productVersion, productId, keyList, configItems, percent.toInt())
                val code = kitItem.configItem()?.config_code!!
                // A null type throws here, and the catch below then skips this item's progress
                // notification.
                val itemType = kitItem.configItem()?.type!!
                val typeValue = if (itemType == null) 0 else kitItem.configItem()?.type!!
                val itemVersion = kitItem.configItem()?.version!!
                val configVersion = if (kitItem.configItem()?.version!! > 0) {
                    kitItem.configItem()?.config_version!!
                } else {
                    kitItem.configItem()?.version!!
                }
                notifyUpdateResult(result, ConfigState(code, typeValue, itemVersion, configVersion, productVersion))
            } catch (e: Throwable) {
                log("$e", "Down[${kitItem.configItem()?.config_code}]")
            }
        }
        // The product's last check time is stored only when every applied item succeeded.
        if (isSuccess) {
            val currentTimeMillis = System.currentTimeMillis()
            client.storage().putLong("$productId-lastCheckUpdateTime", currentTimeMillis)
        }
        return isSuccess
    }

    /**
     * Walks the server's update items, then downloads, deletes or reports each one by its version.
     * Progress is sent after each item. It returns true only if every download succeeded.
     */
    private fun downloadUpdatedConfigs(
        keyList: List<String>,
        context: Context,
        itemList: List<UpdateConfigItem>,
        productId: String,
        responseV3: CheckUpdateConfigResponse
    ): Boolean {
        val size = itemList.size
        // Items with a null version are dropped, but size still counts them. For example, with 4
        // items of which 1 has no version, progress peaks at 3/4 = 75%.
        val validItems = itemList.filter { item ->
            var hasVersion = false
            try {
                hasVersion = item.version != null
            } catch (e: Throwable) {
            }
            hasVersion
        }
        var index = 0
        var isSuccess = true
        for (item in validItems) {
            var version = 0
            var localVersion = 0
            try {
                version = item.version ?: 0
                localVersion = getCachedVersion(item.config_code)
                // For version ≤ 0, both stored versions are overwritten with the remote version
                // before the branch below. If reading or writing throws, the item is skipped
                // without advancing index.
                if (version <= 0) {
                    configCache.updateConfigVersion(item.config_code, item.version)
                    configCache.updateCacheVersion(item.config_code, item.version)
                }
            } catch (e: Throwable) {
                continue
            }
            index++
            var configType = 3
            if (version > 0) {
                // Equal versions without inline content are reported as existing. Newer or equal
                // remote versions are downloaded, and an older remote version is a mismatch for
                // type 3 or "exists" otherwise.
                if (localVersion != version || item.content != null) {
                    if (localVersion <= version) {
                        log("start download ConfigItem: $item", "Down[${item.config_code}]")
                        // Listeners hear of the new version and loading start, and the code is
                        // registered as downloading, all before the download begins.
                        errorReporter.onConfigNewVersion(item.type, item.config_code, version)
                        errorReporter.onConfigLoading(item.type, item.config_code, version)
                        synchronized(lock) {
                            downloadingCodes.add(item.config_code)
                        }
                        // The non-short-circuit and still downloads every later item after one
                        // fails.
                        isSuccess = isSuccess and downloadAndApplyConfig(context, item, responseV3)
                    } else if (item.type == 3) {
                        reportVersionMismatch(item, localVersion)
                    } else {
                        reportConfigExists(item)
                    }
                } else {
                    reportConfigExists(item)
                }
            } else if (version == -1) {
                if (item.type != 3) {
                    val code = item.config_code
                    if (item.type == null) {
                        // localVersion was read before the cache version was overwritten above, so
                        // the path points at the file of the previous version.
                        val path = configCache.configFilePath(code, localVersion, 1)
                        if (File(path).exists()) {
                            configType = 1
                        } else {
                            val path2 =
                                configCache.configFilePath(code, localVersion, 2)
                            if (File(path2).exists()) {
                                configType = 2
                            }
                        }
                    } else {
                        configType = item.type
                    }
                    val path = configCache.configFilePath(code, localVersion, configType)
                    val file = File(path)
                    if (file.exists()) {
                        configCache.deleteConfig(code, configType, file)
                        log("start delete local ConfigItem: $file", "Clean")
                        // The deletion is reported with version -1 and the deleted file's path.
                        errorReporter.onConfigUpdated(configType, item.config_code, version, file.path)
                    } else {
                        log("unavailable module was found $code", "Clean")
                        reportVersionMismatch(item, version)
                    }
                } else {
                    reportVersionMismatch(item, localVersion)
                }
            } else if (version == -2) {
                val code: String = item.config_code
                reportBackendError(code, item.type)
            } else if (version == 0) {
                val msg = "${item.config_code}]，请检查对应配置项是否正确！！"
                logger.warn("DataSource", msg)
                errorReporter.onConfigLoadFailed(item.type ?: 0, item.config_code, -3, IllegalArgumentException(msg))
            }
            var percent = index.toFloat() / size * 100
            if (percent < 5.0F) {
                percent = 5.0F
            }
            if (percent >= 100.0F) {
                percent = 99.0F
            }
            try {
                log("start update progress percent : $percent", "Down[${item.config_code}]")
                val result = ConfigResult(
                    responseV3.product_version,
                    productId,
                    keyList,
                    extractItemCodes(responseV3.item),
                    percent.toInt()
                )
                // A null type is sent as 0 in the progress state.
                val typeValue: Int = if (item.type == null) 0 else item.type
                notifyUpdateResult(
                    result,
                    ConfigState(
                        item.config_code,
                        typeValue,
                        item.version,
                        if (item.version > 0) item.config_version else item.version,
                        responseV3.product_version
                    )
                )
            } catch (e: Throwable) {
                log("start update progress throwable : $e", "Down[${item.config_code}]")
            }
        }
        if (isSuccess) {
            val currentTimeMillis = System.currentTimeMillis()
            client.storage().putLong("$productId-lastCheckUpdateTime", currentTimeMillis)
        }
        return isSuccess
    }

    /**
     * Turns a kit item's download result into a local config file. An empty kitPath means the file
     * is a signed package checked by verifyConfigFile; otherwise the file is copied with
     * copyKitToLocal. The path is replaced before ConfigHandler runs. cryptographic carries the
     * product version from loadAllKitSource into the state sent on success.
     */
    private fun applyKitConfig(context: Context, item: RemoteKitItem, cryptographic: Int): Boolean {
        val srcItem = item.configItem()
        val taskRecorder = if (srcItem != null) errorListener.createRecorder(srcItem) else null
        val type = "${item.configItem()?.config_code}]"
        try {
            val downloadRet = item.downloadResult()
            if (downloadRet != null) {
                log("${downloadRet.configInfo()?.configCode()}", type)
            }
            log("${downloadRet?.filePath()}", type)
            log("配置项downloadRet :  [$downloadRet]", type)
            log("${downloadRet?.filePath()}]", type)
            val content: String? = downloadRet?.configInfo()?.kitPath()
            // verifyConfigFile returns an empty string on failure, and that empty path is then
            // stored in downloadRet.
            if (TextUtils.isEmpty(content)) {
                if (downloadRet != null) {
                    val newFile = verifyConfigFile(downloadRet.filePath(), downloadRet.configInfo()?.configCode())
                    downloadRet.setFilePath(newFile)
                }
            } else if (downloadRet != null) {
                val newFile = copyKitToLocal(downloadRet.filePath(), downloadRet.configInfo())
                downloadRet.setFilePath(newFile)
            }
            if (downloadRet?.filePath().isNullOrEmpty()) {
                log("校验配置文件结果 :  [${downloadRet?.filePath()}", type)
            }
            if (downloadRet != null && downloadRet.isSuccess()) {
                log(
                    "${downloadRet.configInfo()?.configCode()}]下载校验成功，文件目录为: ${downloadRet.filePath()}",
                    type
                )
                log("配置项downloadRet :  [$downloadRet]", type)
                // Only types 1, 2 and 3 reach ConfigHandler; other types are logged.
                when (item.configItem()?.type) {
                    2 -> {
                        log("开始解压配置项[${downloadRet.configInfo()?.configCode()}] 并存放至文件目录", type)
                        ConfigHandler(configCache, downloadRet, taskRecorder).handle()
                    }
                    1 -> {
                        log("开始解压配置项[${downloadRet.configInfo()?.configCode()}", type)
                        log("开始解压配置项tempConfigFile+[${downloadRet.filePath()}", type)
                        ConfigHandler(configCache, downloadRet, taskRecorder).handle()
                    }
                    3 -> {
                        log("开始解压配置项[${downloadRet.configInfo()?.configCode()}", type)
                        ConfigHandler(configCache, downloadRet, taskRecorder).handle()
                    }
                    else -> log("未知的配置项${downloadRet.configInfo()?.configCode()}", type)
                }
            } else if (downloadRet != null) {
                log("${downloadRet.configInfo()?.configCode()}", type)
            }
        } catch (t: Throwable) {
            // The exception goes to the recorder, and the kit result is still reported; the method
            // then returns false.
            try {
                taskRecorder?.onException(t)
            } finally {
                reportKitResult(context, item, cryptographic, taskRecorder)
            }
            return false
        }
        return reportKitResult(context, item, cryptographic, taskRecorder)
    }

    /**
     * Without a recorder, which happens when the kit item has no config item, the result is true
     * and nothing is reported. Unlike reportDownloadResult, a failure here does not call
     * onConfigFailed or record network hints.
     */
    private fun reportKitResult(
        context: Context,
        item: RemoteKitItem,
        cryptographic: Int,
        taskRecorder: TaskRecorder?
    ): Boolean {
        val isUpdateSuccess: Boolean
        if (taskRecorder != null) {
            if (!taskRecorder.isSuccess()) {
                errorReporter.onConfigLoadFailed(
                    item.configItem()?.type!!,
                    item.configItem()?.config_code!!,
                    taskRecorder.errorCode(),
                    IllegalStateException("${item.configItem()?.config_code}${taskRecorder.errorMessage()}")
                )
                isUpdateSuccess = false
            } else {
                configCache.updateConfigVersion(
                    item.configItem()!!.config_code,
                    if (item.configItem()!!.version > 0) {
                        item.configItem()!!.config_version
                    } else {
                        item.configItem()!!.version
                    }
                )
                client.configNotifier().onConfigChanged(
                    ConfigState(
                        item.configItem()!!.config_code,
                        item.configItem()!!.type,
                        item.configItem()!!.version,
                        if (item.configItem()!!.version > 0) {
                            item.configItem()!!.config_version
                        } else {
                            item.configItem()!!.version
                        },
                        cryptographic
                    )
                )
                isUpdateSuccess = true
            }
        } else {
            isUpdateSuccess = true
        }
        if (taskRecorder != null) {
            val map = taskRecorder.buildEventMap(context)
            if (map != null) {
                errorListener.onStatEvent(context, "10010", "10011", map)
            }
        }
        return isUpdateSuccess
    }

    /**
     * Asks the kit client for keyList. In the callback it applies the returned items, and if all
     * succeed it stores the product max version and sends the final 100. If some requested keys
     * were not returned and lack local configs, it falls back to doCheckUpdateV3 unless force-kit
     * mode is on. A null request skips the sync.
     */
    fun syncRemoteKitConfigs(
        context: Context,
        productId: String,
        keyList: List<String>,
        checkList: List<CheckUpdateConfigItem>
    ) {
        try {
            val request = this.client.kitManager().buildRequestJson(keyList.toMutableList(), productId)
            if (request != null) {
                KitSyncClient.sync(context, request, object : KitCallback<KitProductConfig> {
                    override fun onResult(result: KitProductConfig?) {
                        log("syncRemoteKitConfigs will checking keyList : $keyList")
                        log("syncRemoteKitConfigs will checking result : $result")
                        val list = if (result != null) {
                            client.kitManager().convertKitItems(result, keyList)
                        } else {
                            null
                        }
                        log("syncRemoteKitConfigs will checking itemList : $list")
                        if (list != null && keyList != null) {
                            if (!list.isEmpty()) {
                                log("syncRemoteKitConfigs 开始加载kit模式下的配置 : $list")
                                if (loadAllKitSource(
                                        keyList,
                                        context,
                                        list,
                                        productId,
                                        result?.getProductMaxVersion()!!.toInt()
                                    )
                                ) {
                                    result?.getProductMaxVersion()?.let {
                                        configCache.saveProductVersion(it.toInt())
                                    }
                                    try {
                                        notifyUpdateResult(
                                            ConfigResult(
                                                result?.getProductMaxVersion()!!.toInt(),
                                                productId,
                                                keyList,
                                                extractConfigCodes(list),
                                                100
                                            ),
                                            ConfigState("updatefinish", -1, 0, 0, 0)
                                        )
                                    } catch (e: Throwable) {
                                    }
                                }
                            }
                            try {
                                val kitCodes = CopyOnWriteArrayList<String>()
                                log("syncRemoteKitConfigs kit反馈的配置列表 : $kitCodes ")
                                list.filter { !it.configItem()?.config_code.isNullOrEmpty() }
                                    .forEach { kitCodes.add(it.configItem()?.config_code!!) }
                                // For example, keys [a, b, c] with kit codes [a, b] leave [c]. If
                                // c has no local config and force-kit mode is off, the server
                                // check runs for the whole checkList and keyList, not only for c.
                                val remaining = keyList - kitCodes
                                if (!remaining.isEmpty() && !checkConfigList(remaining) && isNotForceKitMode()) {
                                    doCheckUpdateV3(context, checkList, productId, keyList)
                                } else {
                                    log("syncRemoteKitConfigs keyList : $remaining 剩余的配置都存在或者更新过")
                                }
                            } catch (e: Throwable) {
                            }
                        } else if (isNotForceKitMode() && !checkConfigList(keyList)) {
                            doCheckUpdateV3(context, checkList, productId, keyList)
                        }
                        kitTracker.remove(keyList)
                    }
                })
            }
            // Runs right after the sync call, and also when no request was built.
            this.client.kitManager().reportConfig()
        } catch (e: Throwable) {
            log("syncRemoteKitConfigs 发起同步失败")
        }
    }

    /**
     * Returns true at once; the update round itself runs on ExecutorHolder. Default codes are
     * added and check items built. An empty URL reports failure, and keys cleared out by
     * kitTracker end the round. Otherwise kit mode syncs through the kit client and non-kit mode
     * runs the server check when isCheckUpdate is set.
     */
    fun requestUpdateConfigs(
        context: Context,
        productId: String,
        keyList: List<String>,
        isCheckUpdate: Boolean = true,
        isResetKit: Boolean = true
    ): Boolean {
        ExecutorHolder.execute {
            var keys = keyList
            try {
                val defaults = client.defaultConfigCodes()
                // All defaults are appended when any one is missing, so duplicates can appear. For
                // example, keys [a, d1] with defaults [d1, d2] become [a, d1, d1, d2]. An
                // exception keeps the original keys.
                if (!defaults.isNullOrEmpty() && !keys.containsAll(client.defaultConfigCodes())) {
                    log("requestUpdateConfigs will checking keyList  $keys")
                    keys = keys + client.defaultConfigCodes()
                    log("requestUpdateConfigs will checking keyList  $keys")
                }
            } catch (e: Throwable) {
            }
            // Empty codes are dropped. Each item carries the local config version as
            // config_version and the cached version as version.
            val configList = keys.filter { !it.isNullOrEmpty() }.map { code ->
                val builder = CheckUpdateConfigItem.Builder()
                builder.config_code = code
                builder.config_version = getLocalConfigVersion(code)
                builder.version = getCachedVersion(code)
                builder.build()
            }
            // Without a URL, every item is reported as a failed check and no request is made.
            if (urlProvider.getUrl().isNullOrEmpty()) {
                errorReporter.onUrlUnavailable(NetworkUtil.networkType(context))
                reportCheckFailed(configList)
                client.notifyUpdateState(100)
            } else {
                // When no keys are left after filtering, the update flag is cleared here because
                // return@execute skips the final reset.
                val filteredKeys = kitTracker.filter(keys)
                if (filteredKeys.isNullOrEmpty()) {
                    client.notifyUpdateState(100)
                    client.setUpdateFlag(AtomicBoolean(false))
                    return@execute
                }
                if (client.kitManager().isKitEnabled()) {
                    log("")
                    log("requestUpdateConfigs will checking configList  $configList")
                    log("requestUpdateConfigs will checking productId  $productId")
                    log("requestUpdateConfigs will checking keyList  $filteredKeys")
                    // Kit state is reset before the sync only when isResetKit is set; progress 2
                    // is announced before the kit request.
                    if (isResetKit) {
                        client.kitManager().resetKitState()
                    }
                    notifyUpdateResult(ConfigResult(filteredKeys, 2))
                    syncRemoteKitConfigs(context, productId, filteredKeys, configList)
                } else {
                    log("$isCheckUpdate... ...")
                    if (isCheckUpdate) {
                        doCheckUpdateV3(context, configList, productId, filteredKeys)
                    }
                }
            }
            // Clears the update flag when the branches above finish.
            client.setUpdateFlag(AtomicBoolean(false))
        }
        return true
    }

}
