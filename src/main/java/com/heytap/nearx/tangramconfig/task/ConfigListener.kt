/*
 * The update flow reports through this interface: statistics events, one download recorder per
 * update item, and unexpected exceptions.
 */
package com.heytap.nearx.tangramconfig.task

import android.content.Context
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.trace.TaskRecorder

/** 更新流程向外的出口：统计事件、下载记录、异常 */
interface ConfigListener {
    fun onStatEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    fun createRecorder(item: UpdateConfigItem): TaskRecorder

    fun onUnexpectedException(msg: String, throwable: Throwable)
}
