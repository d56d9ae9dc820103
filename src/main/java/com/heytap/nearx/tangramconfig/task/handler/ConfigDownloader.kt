/*
 * Turns a signed config package into a stored content file. There are two ways in: downloading the
 * item's URL, or content carried inline in the item. Both go through the private load(), which
 * unpacks the package, checks its ECDSA signature against the public key and writes the content to
 * the config's temporary file. Failures are recorded on the TaskRecorder with code -10 for a
 * failed or empty HTTP response and -11 for a package that cannot be unpacked or verified. In
 * either case the result is an unsuccessful DownloadResult with an empty path.
 */
package com.heytap.nearx.tangramconfig.task.handler

import com.heytap.baselib.utils.SecurityUtils
import com.heytap.nearx.tangramconfig.bean.ConfigInfo
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.http.HttpClient
import com.heytap.nearx.tangramconfig.http.HttpRequest
import com.heytap.nearx.tangramconfig.task.ConfigRepository
import com.heytap.nearx.tangramconfig.trace.TaskRecorder
import okio.Buffer
import java.io.File

/**
 * 下载配置包，校验签名后把内容写入临时文件
 */
class ConfigDownloader(
    private val repo: ConfigRepository,
    private val http: HttpClient,
    private val recorder: TaskRecorder,
    private val item: UpdateConfigItem,
    private val publicKey: String,
    private val timeout: Int
) {
    fun download(): DownloadResult {
        // The same timeout value is used for all three timeout settings of the request.
        val response = http.sendRequest(HttpRequest.Builder().url(item.url).setTimeout(timeout, timeout, timeout).build())
        val body = response.body()
        // A non-success status and a missing body are treated alike: both fail with -10 before any
        // unpacking.
        if (!response.isSuccess() || body == null) {
            recorder.onFailure(-10, "download failed: ${response.code()} ${response.message()}")
            return DownloadResult(false, "", null)
        }
        return load(repo, recorder, body, publicKey)
    }

    companion object {
        /**
         * 签名包：short, short, int 长度, short n, 配置码[n], int 版本, byte 类型, 内容, 内容的 ECDSA 签名
         */
        fun unpack(bytes: ByteArray, publicKey: String): Pair<ConfigInfo, ByteArray>? = try {
            val buffer = Buffer().write(bytes)
            // The two leading shorts are read only to skip past them.
            buffer.readShort()
            buffer.readShort()
            // This length counts everything after itself up to the end of the content: 2 bytes for
            // the name length, the name bytes, 4 for the version and 1 for the type.
            val endIndex = buffer.readInt()
            val nameLen = buffer.readShort()
            // The name length counts UTF-8 bytes, not characters.
            val code = buffer.readUtf8(nameLen.toLong())
            val version = buffer.readInt()
            val type = buffer.readByte().toInt()
            // Example: an endIndex of 107 and a name length of 10 give 107 - 2 - 10 - 4 - 1 = 90
            // content bytes.
            val content = buffer.readByteArray((endIndex - 2 - nameLen - 4 - 1).toLong())
            // Whatever remains after the content is taken as the signature.
            if (SecurityUtils.ECDSA.verify(buffer.readByteArray(), content, publicKey)) {
                ConfigInfo(code, type, version) to content
            } else null
        } catch (e: Exception) {
            // Any exception while reading, such as a package shorter than its declared lengths,
            // gives null, just like a failed signature check.
            null
        }

        /** 把校验过的内容写入该配置的临时文件 */
        fun store(repo: ConfigRepository, info: ConfigInfo, content: ByteArray): DownloadResult {
            // The path comes from the repository for this name and version with the temp_config
            // suffix. writeBytes replaces any file already there.
            val path = repo.configFilePath(info.name, info.version, suffix = "temp_config")
            File(path).writeBytes(content)
            return DownloadResult(true, path, info)
        }
    }
}

/** 配置内容随检查结果下发时（item.content），直接校验 */
class InlineContentHandler(
    private val repo: ConfigRepository,
    private val recorder: TaskRecorder,
    private val item: UpdateConfigItem,
    private val publicKey: String
) {
    /**
     * item.content must not be null here. The string is encoded as UTF-8 before unpacking.
     */
    fun process(): DownloadResult = load(repo, recorder, item.content!!.toByteArray(), publicKey)
}

private fun load(repo: ConfigRepository, recorder: TaskRecorder, bytes: ByteArray, publicKey: String): DownloadResult {
    // unpack returns null both for an unreadable package and for a bad signature, so both are
    // recorded as -11.
    val (info, content) = ConfigDownloader.unpack(bytes, publicKey) ?: run {
        recorder.onFailure(-11, "package signature check failed")
        return DownloadResult(false, "", null)
    }
    return ConfigDownloader.store(repo, info, content)
}
