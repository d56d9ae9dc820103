/*
 * Carries the outcome of loading a config package: a success flag, the path of the stored content
 * (which setFilePath can replace later) and the verified config info.
 */
package com.heytap.nearx.tangramconfig.task.handler

import com.heytap.nearx.tangramconfig.bean.ConfigInfo

/** 下载/加载结果：校验后的内容文件及其配置信息 */
class DownloadResult(private val success: Boolean, private var filePath: String, private val configInfo: ConfigInfo?) {

    /**
     * Success also needs a non-empty path, so a true flag with an empty path still counts as a
     * failure.
     */
    fun isSuccess() = success && filePath.isNotEmpty()

    fun filePath(): String? = filePath

    fun setFilePath(path: String) {
        filePath = path
    }

    fun configInfo() = configInfo
}
