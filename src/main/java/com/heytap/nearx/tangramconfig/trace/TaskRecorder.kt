/*
 * Tracks one config load from the moment the recorder is constructed. Failures store a code and a
 * message and are sent to the log callback. A stored config marks success and is passed to the
 * state dispatcher. buildEventMap then merges the request parameters with these results, the
 * network type and the elapsed time into one flat string map for reporting.
 */
package com.heytap.nearx.tangramconfig.trace

import android.content.Context
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.bean.ConfigInfo
import com.heytap.nearx.tangramconfig.convert.ConfigStateDispatcher
import com.heytap.nearx.tangramconfig.network.NetworkUtil

/**
 * 一次配置下载的记录：错误码/信息、耗时，存储成功后通知状态分发器
 */
class TaskRecorder private constructor(
    private val sourceType: Int,
    private val productId: String,
    private val configCode: String,
    private val type: Int,
    private val version: Int,
    private val params: Map<String, String>,
    private val dispatcher: ConfigStateDispatcher,
    private val log: (String) -> Unit
) {
    /**
     * Cost is measured up to each buildEventMap call, so later calls report larger values.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * 0 means no error. setErrorCode and onFailure both overwrite it, so the last call wins.
     */
    private var errorCode = 0
    private var errorMessage: String? = null
    private var success = false

    fun setErrorCode(code: Int) {
        errorCode = code
    }

    fun errorCode() = errorCode

    fun errorMessage() = errorMessage

    fun isSuccess() = success

    fun onFailure(code: Int, message: String) {
        errorCode = code
        errorMessage = message
        log("[$configCode] $message")
    }

    /**
     * Every exception is recorded under code -1, with the throwable's toString as the message.
     */
    fun onException(t: Throwable) = onFailure(-1, t.toString())

    fun onStored(info: ConfigInfo, path: String) {
        success = true
        log("[$configCode] stored version ${info.version} at $path")
        dispatcher.onConfigUpdated(info.type, info.name, info.version, path)
    }

    /**
     * The fixed keys override any key of the same name in params. A recorder that never failed
     * reports error_code 0 and an empty error_message. Example: started at 1000 ms and built at
     * 1350 ms gives a cost of 350.
     */
    fun buildEventMap(context: Context): Map<String, String>? = params + mapOf(
        "source_type" to "$sourceType",
        "product_id" to productId,
        "config_id" to configCode,
        "config_type" to "$type",
        "config_version" to "$version",
        "net_type" to NetworkUtil.networkType(context),
        "success" to "$success",
        "error_code" to "$errorCode",
        "error_message" to errorMessage.orEmpty(),
        "cost" to "${System.currentTimeMillis() - startTime}"
    )

    companion object {
        // Headers and extras are merged with extras taking precedence, so a key present in both
        // keeps the extras value.
        fun create(
            sourceType: Int, productId: String, configCode: String, type: Int, version: Int,
            headers: Map<String, String>, extras: Map<String, String>, ctrl: CloudConfigCtrl,
            dispatcher: ConfigStateDispatcher, log: (String) -> Unit
        ) = TaskRecorder(sourceType, productId, configCode, type, version, headers + extras, dispatcher, log)
    }
}
