/*
 * Copies the downloaded file onto the path the resolver gives for its code, version and type. It
 * then deletes the download and reports the stored path to the recorder, if there is one.
 */
package com.heytap.nearx.tangramconfig.task.handler

import com.heytap.nearx.tangramconfig.api.ConfigPathResolver
import com.heytap.nearx.tangramconfig.trace.TaskRecorder
import java.io.File

/**
 * 把校验过的配置内容按类型（1 数据库 / 2 文件 / 3 zip）存为本地配置文件，并记录结果
 */
class ConfigHandler(
    private val repo: ConfigPathResolver,
    private val result: DownloadResult,
    private val recorder: TaskRecorder?
) {
    fun handle() {
        // configInfo and filePath must both be non-null here, or the !! throws before anything is
        // written.
        val info = result.configInfo()!!
        val target = File(repo.configFilePath(info.name, info.version, info.type))
        File(result.filePath()!!).copyTo(target, overwrite = true).also { File(result.filePath()!!).delete() }
        recorder?.onStored(info, target.path)
    }
}
