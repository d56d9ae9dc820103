package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.api.DataProvider
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.QueryParams
import com.heytap.nearx.tangramconfig.convert.EntityListProvider
import com.heytap.nearx.tangramconfig.util.LogUtils
import java.io.File

/** Data of one config, stored in the file of its trace's current version. */
abstract class StoredConfigProvider<T : Any>(protected val trace: ConfigTrace) : DataProvider<T> {

    protected fun configFile() = File(trace.storage.configFilePath(trace.name, trace.version, trace.type))

    override fun onChanged(configId: String, version: Int, extra: String?) {
        log(configId, 0, "config changed to version $version: $extra")
    }

    override fun log(tag: String, level: Int, message: String) = LogUtils.debug("DataProvider[$tag]", message)
}

/** Type-2 config: answers with its stored file (none while the config is absent). */
open class FileDataProvider<T : Any>(trace: ConfigTrace) : StoredConfigProvider<T>(trace), EntityListProvider {
    override fun query(params: QueryParams): List<Any?> = listOf(configFile()).filter { trace.version > 0 && it.exists() }
}

/** Type-3 config: answers with its stored zip (plugin) file. */
class PluginDataProvider<T : Any>(trace: ConfigTrace) : FileDataProvider<T>(trace)
