/*
 * Builds a batch check-update request for one product from device, app and option conditions. It
 * sends the request gzip-compressed through the HTTP client and decodes the gzip-compressed reply.
 * checkUpdate must run first in each cycle because it sets packageName, which sendRequest reads
 * for the header and the URL rule check. A failed HTTP reply stores an expiry time in
 * PreferenceStore, and until that time passes sendRequest returns null without touching the
 * network; any successful reply clears it. When a successful reply contains products, the
 * parting-product-minutes header is handed to the delay controller under a key specific to this
 * product.
 */
package com.heytap.nearx.tangramconfig.task

import android.os.Build
import android.text.TextUtils
import com.heytap.common.Logger
import com.heytap.mspsdk.core.MspKit
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.CloudConfigOptions
import com.heytap.nearx.tangramconfig.bean.BatchCheckUpdateConfigRequest
import com.heytap.nearx.tangramconfig.bean.BatchCheckUpdateConfigResponse
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.tangramconfig.bean.CommonSystemCondition
import com.heytap.nearx.tangramconfig.bean.GzipHelper
import com.heytap.nearx.tangramconfig.bean.SystemCondition
import com.heytap.nearx.tangramconfig.http.HttpClient
import com.heytap.nearx.tangramconfig.http.HttpRequest
import com.heytap.nearx.tangramconfig.http.HttpResponse
import com.heytap.nearx.tangramconfig.info.ClientConfig
import com.heytap.nearx.tangramconfig.util.Codec
import com.heytap.nearx.tangramconfig.util.PreferenceStore
import java.util.Random
import java.util.UUID

class UpdateChecker internal constructor(
    private val client: HttpClient,
    private val config: CloudConfigCtrl,
    private val productId: String,
    private val matchConditions: ClientConfig,
) {
    /**
     * Empty until checkUpdate assigns it from matchConditions; sendRequest uses it for the
     * X-PkgName header and to decide whether kitversion is appended.
     */
    private var packageName: String = ""
    private val logger: Logger = config.logger
    private val options: CloudConfigOptions? = config.getOptions()
    /**
     * These three keys hold the request backoff in PreferenceStore; a stored time of 0 means no
     * backoff is active.
     */
    private val errorCacheTimeKey = "error_cache_time"
    private val errorCacheCodeKey = "error_cache_code"
    private val errorCacheMessageKey = "error_cache_message"
    /**
     * Prefixed with productId so that each product keeps its own interval parameters in the delay
     * controller.
     */
    private val intervalKey: String = "$productId-intervalParameter"

    /**
     * Returns the decoded response, or null when the backoff blocks the call, the HTTP reply is
     * unsuccessful or has no body, or sending or decoding throws.
     */
    fun checkUpdate(
        host: String,
        currentVersions: List<CheckUpdateConfigItem?>,
        productVersion: Int,
    ): BatchCheckUpdateConfigResponse? {
        val requests = ArrayList<CheckUpdateConfigRequest>()
        val request = CheckUpdateConfigRequest.Builder()
        logInfo("++ matchConditions : $matchConditions")

        packageName = matchConditions.packageName()

        val systemCondition = SystemCondition.Builder()
        systemCondition.adg_model(matchConditions.adgModel())
        systemCondition.build_number(matchConditions.buildNumber())
        systemCondition.channel_id(matchConditions.channelId())
        systemCondition.package_name(matchConditions.packageName())
        systemCondition.preview(matchConditions.preview())
        systemCondition.region_code(matchConditions.regionCode())
        systemCondition.version_code(matchConditions.versionCode())
        systemCondition.platform_os_version(matchConditions.platformOsVersion())
        systemCondition.platform_android_version(matchConditions.platformAndroidVersion())
        systemCondition.version_name = matchConditions.versionName()
        systemCondition.resolution_width = matchConditions.resolutionWidth()
        systemCondition.resolution_height = matchConditions.resolutionHeight()
        systemCondition.imei = options?.imei()

        val commonSystemCondition = CommonSystemCondition.Builder()
        commonSystemCondition.duid = options?.duid()
        commonSystemCondition.ouid = options?.ouid()
        commonSystemCondition.guid = options?.guid()
        commonSystemCondition.model = matchConditions.model()
        commonSystemCondition.platform_brand = matchConditions.platformBrand()
        commonSystemCondition.android_version = Build.VERSION.RELEASE
        commonSystemCondition.os_version = config.getRomVersion()

        logInfo("++ SystemCondition : " + systemCondition.build())
        val versions = ArrayList<CheckUpdateConfigItem>()
        // Set to 1 once any item has never been fetched, which forces product_version to 0 below.
        var noLocalConfig = 0
        for (item in currentVersions) {
            // Null entries are dropped, so the request may carry fewer items than were passed in.
            if (item == null) {
                continue
            }
            val currentVersion = CheckUpdateConfigItem.Builder()
            currentVersion.config_code(item.config_code)
            // version is copied only when present, so an absent version stays unset in the rebuilt
            // item.
            if (item.version != null) {
                currentVersion.version(item.version.toInt())
            }
            currentVersion.config_version = item.config_version
            versions.add(currentVersion.build())
            // An item whose version and config_version are both Int.MIN_VALUE counts as never
            // fetched; one such item is enough, and the log line is written only once.
            if (item.config_version != null && item.config_version == Int.MIN_VALUE &&
                item.version != null && item.version == Int.MIN_VALUE
            ) {
                if (noLocalConfig == 0) {
                    logInfo("++ batchRequestV2 : 说明存在未拉取过的配置,重置请求产品版本")
                    noLocalConfig = 1
                }
            }
        }
        request.item(versions)
        request.system_condition(systemCondition.build())
        request.product_id = productId
        val reqId = UUID.randomUUID().toString()
        request.req_id(reqId)
        request.custom_params.putAll(matchConditions.customParams())
        val currentConfigInfo = config.getCurrentConfigInfo()
        // Uses the second value of the current config info, or 0 when there is none; the
        // never-fetched case below overrides it with 0.
        request.product_version(currentConfigInfo?.second ?: 0)
        if (noLocalConfig != 0) {
            request.product_version(0)
        }
        requests.add(request.build())
        val batchRequestV2 = BatchCheckUpdateConfigRequest.Builder()
        batchRequestV2.product.addAll(requests)
        batchRequestV2.common_system_condition(commonSystemCondition.build())
        logInfo("++ batchRequestV2 : " + batchRequestV2.build())
        return sendRequest(host, batchRequestV2.build())
    }

    private fun sendRequest(
        host: String,
        request: BatchCheckUpdateConfigRequest,
    ): BatchCheckUpdateConfigResponse? {
        // Checked before the HTTP request is built, so a blocked call neither encodes the body nor
        // touches the network.
        if (shouldBlockRequest()) {
            logInfo("sendCheckUpdateRequest: 请求被异常缓存屏蔽，跳过本次请求")
            return null
        }
        
        logInfo("sendCheckUpdateRequest url : " + buildDebugInfo(host, request))
        val cloudConfigUrlRule = MspKit.get(config.context).cloudConfigUrlRule()
        var fixedUrl = ""
        if (!TextUtils.isEmpty(cloudConfigUrlRule)) {
            // kitversion is added only when the kit's URL rule text contains this package name.
            if (cloudConfigUrlRule.contains(packageName)) {
                fixedUrl = "?kitversion=" + MspKit.get(config.context).kitVersion()
            }
        }
        logInfo("sendCheckUpdateRequest extUrl : $fixedUrl")
        val httpRequest = HttpRequest.Builder()
            .url(host + fixedUrl)
            .addParam("body", encodeBody(request))
            .addHeader("X-PkgName", packageName)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("Content-Encoding", "gzip")
            .setTimeout(10000, 10000, -1)
            .build()

        try {
            val batchResponse = client.sendRequest(httpRequest)
            logInfo("sendCheckUpdateRequest batchResponse isSuccess : " + batchResponse.isSuccess())
            
            // 处理响应，缓存或清除异常信息
            handleResponse(batchResponse)
            
            // A successful status with a null body goes to the error branch and returns null,
            // although handleResponse has already cleared the backoff.
            if (batchResponse.isSuccess() && batchResponse.body() != null) {
                val adapter = BatchCheckUpdateConfigResponse.ADAPTER
                val response = adapter.decode(
                    GzipHelper.unzip(
                        batchResponse.body()!!
                    )
                )
                logInfo("url: " + httpRequest.url() + " \n request: " + request + " \n response: " + response)
                // Interval parameters are saved only when error_code is 200 and there is at least
                // one product, but the decoded response is returned whatever its error_code.
                if (response.error_code != null && response.error_code == 200) {
                    if (response.product != null && response.product!!.size > 0) {
                        logInfo("batchResponse : $response")
                        logInfo("batchResponse productList : " + response.product)
                        saveParting(batchResponse)
                    }
                }
                return response
            } else {
                logError(
                    "url: " + httpRequest.url() + " , request: " + request
                            + " \n error response: code[" + batchResponse.code() + "], reason: " + batchResponse.message()
                            + ", \n header[" + batchResponse.headers() + "],\n body:[" + (if (batchResponse.body() != null) String(batchResponse.body()!!) else null) + "] "
                )
            }
        } catch (th: Throwable) {
            // If client.sendRequest itself throws, handleResponse never runs, so no backoff is
            // stored for that failure; the method then returns null.
            logError("url: " + httpRequest.url() + " , request: " + request + " \n error :" + th + "  ")
        }
        return null
    }

    /**
     * Serializes the request, gzips the bytes, encodes them with Codec and wraps the result as
     * body=...&sdkVersion=1211; sendRequest puts this whole string into the body parameter.
     */
    private fun encodeBody(request: BatchCheckUpdateConfigRequest): String {
        return "body=" + Codec.encoder()
            .encode(
                GzipHelper.zip(
                    BatchCheckUpdateConfigRequest.ADAPTER.encode(
                        request
                    )
                )
            ) + "&sdkVersion=1211"
    }

    /**
     * Repeats the encodeBody steps only for logging, so each request is serialized and compressed
     * twice.
     */
    private fun buildDebugInfo(host: String, request: BatchCheckUpdateConfigRequest): String {
        return ("host : $host\n"
                + "body : " + Codec.encoder()
            .encode(
                GzipHelper.zip(
                    BatchCheckUpdateConfigRequest.ADAPTER.encode(request)
                )
            ) + "&sdkVersion=1211")
    }

    private fun logInfo(msg: Any?, tag: String = "Request") {
        logger.info(tag, msg.toString())
    }

    private fun logError(msg: Any?, tag: String = "Request") {
        logger.error(tag, msg.toString())
    }

    private fun saveParting(batchResponse: HttpResponse) {
        // Reads the raw header text and passes it to the delay controller without parsing it.
        val partingProductMinutes =
            batchResponse.headers()["parting-product-minutes"]
                .toString()
        logger.info(
            "partingProductMinutes",
            "partingProductMinutes is $partingProductMinutes"
        )
        config.getDelayController().storeIntervalParams(intervalKey, partingProductMinutes)
    }
    
    /**
     * 缓存异常信息
     */
    private fun cacheError(errorCode: Int, errorMessage: String?) {
        val currentTime = System.currentTimeMillis()
        val configString =
            PreferenceStore.getString("strategy")
        // The unit is milliseconds, since the value is added to currentTimeMillis; a strategy with
        // a parseable backoffTime replaces this default, and a parse error keeps it.
        var backoffTime: Long = 120 // 默认最大屏蔽时长
        if (!configString.isNullOrEmpty()) {
            try {
                val config =
                    com.heytap.nearx.tangramconfig.helper.StrategyParser.shared.parse(configString)
                backoffTime = config.backoffTime() // 获取最大屏蔽时长
            } catch (ignore: Exception) {
            }
        }
        // nextInt(backoffTime + 1) yields 0..backoffTime inclusive; for example, a backoffTime of
        // 120 gives a block of 0 to 120 ms. A backoffTime of -1 or less makes nextInt throw, and
        // handleResponse catches that.
        val randomBackoffTime = Random().nextInt((backoffTime + 1).toInt()).toLong()
        logInfo("cacheErrorInfo: randomBackoffTime $randomBackoffTime backoffTime $backoffTime")
        // 随机屏蔽时长
        val expireTime = currentTime + randomBackoffTime
        
        // 缓存错误信息
        PreferenceStore.putLong(errorCacheTimeKey, expireTime)
        // Each failure overwrites the previous entry, so only the latest code, message and expiry
        // are kept.
        PreferenceStore.putString(errorCacheCodeKey, errorCode.toString())
        PreferenceStore.putString(
            errorCacheMessageKey, errorMessage ?: "Unknown error"
        )
        
        logInfo(
            "cacheErrorInfo: 缓存异常信息 - 当前时间: " + currentTime + ", 到期时间: " + expireTime
                    + ", 最大屏蔽时长: " + backoffTime + "ms, 随机屏蔽时长: " + randomBackoffTime
                    + "ms, 错误码: " + errorCode + ", 错误信息: " + errorMessage
        )
    }
    
    /**
     * 判断是否应该屏蔽请求
     */
    private fun shouldBlockRequest(): Boolean {
        // A missing entry reads as 0, which is treated as no backoff.
        val expireTime: Long = PreferenceStore.getLong(errorCacheTimeKey, 0L)
        val currentTime = System.currentTimeMillis()
        
        logInfo("shouldBlockRequest: expireTime $expireTime currentTime $currentTime")
        // Blocks while the current time is strictly before the stored expiry; for example, with an
        // expiry of 1000, a current time of 999 blocks and 1000 allows.
        if (expireTime > 0 && currentTime < expireTime) {
             // 异常缓存未过期，屏蔽请求
            val errorCode =
                PreferenceStore.getString(errorCacheCodeKey)
            val errorMessage =
                PreferenceStore.getString(errorCacheMessageKey)

            logInfo(
                "shouldBlockRequest: 异常缓存未过期，屏蔽请求。错误码: "
                        + (errorCode ?: "unknown") + ", 错误信息: " + (errorMessage ?: "unknown")
                        + ", 剩余屏蔽时间: " + (expireTime - currentTime) + "ms"
            )
            return true
        }
        // An expired entry is cleared once, so later calls read 0 and skip this branch.
        if (expireTime > 0) {
            // 异常缓存已过期，清除缓存
            clearErrorCache()
            logInfo("shouldBlockRequest: 异常缓存已过期，清除缓存并允许请求")
        }
        return false
    }
    
    /**
     * 清除异常缓存
     */
    private fun clearErrorCache() {
        // Resetting the time to 0 is what lifts the block; the code and message are kept only for
        // logging.
        PreferenceStore.putLong(errorCacheTimeKey, 0L)
        PreferenceStore.putString(errorCacheCodeKey, "")
        PreferenceStore.putString(errorCacheMessageKey, "")
        
        logInfo("clearErrorCache: 清除异常缓存")
    }
    
    /**
     * 处理响应，缓存或清除异常信息
     */
    private fun handleResponse(batchResponse: HttpResponse) {
        // Errors while storing the backoff are logged and swallowed, so they cannot stop
        // sendRequest from handling the reply.
        try {
            if (batchResponse.isSuccess()) {
                clearErrorCache()
            } else {
                // 请求失败，缓存异常信息
                val errorCode = batchResponse.code()
                val errorMessage = batchResponse.message()
                cacheError(errorCode, errorMessage)
            }
        } catch (t: Throwable) {
            logError(t)
        }
    }

    companion object
    
}
