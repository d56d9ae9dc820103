package com.heytap.nearx.tangramconfig.task.local

import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.task.ConfigRepository
import com.heytap.nearx.tangramconfig.task.handler.ConfigDownloader
import com.heytap.nearx.tangramconfig.task.handler.DownloadResult
import java.io.InputStream
import kotlin.math.max

/**
 * Reads a built-in (asset / hard-coded) signed config package, verifies its signature and writes its content to
 * the config's temporary file. Invalid when unsigned, or when the stored config is as new or newer.
 */
class ConfigFileLoader(
    private val repo: ConfigRepository,
    private val stream: InputStream,
    private val signatureKey: String,
    private val traceOf: (String) -> ConfigTrace
) {
    fun process(): DownloadResult {
        val (info, content) = stream.use { ConfigDownloader.unpack(it.readBytes(), signatureKey) }
            ?: return DownloadResult(false, "", null)
        if (info.version <= max(repo.cachedVersion(info.name), traceOf(info.name).version)) {
            return DownloadResult(false, "", info)
        }
        return ConfigDownloader.store(repo, info, content)
    }
}
