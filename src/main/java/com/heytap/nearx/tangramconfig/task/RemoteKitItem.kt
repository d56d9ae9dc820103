/*
 * Pairs a download result with the update item it belongs to; the accessors and setters read and
 * write the same two nullable properties, so both stay null until set.
 */
package com.heytap.nearx.tangramconfig.task

import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.task.handler.DownloadResult

/**
 * @ProjectName: TangramConfig
 * @Description: sourceDownRet 下载完的配置信息，updateConfigItem 更新的新版本的信息
 */
data class RemoteKitItem(
    var sourceDownRet: DownloadResult? = null,
    var updateConfigItem: UpdateConfigItem? = null
) {
    fun configItem() = updateConfigItem
    fun downloadResult() = sourceDownRet
    fun setState(state: DownloadResult) {
        sourceDownRet = state
    }

    fun setUpdateItem(item: UpdateConfigItem) {
        updateConfigItem = item
    }
}
