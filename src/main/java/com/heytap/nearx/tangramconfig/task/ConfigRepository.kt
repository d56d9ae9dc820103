/*
 * Gives each product its own preferences file and directory, both named by spkey, and keeps config
 * files and their versions there. Writers take target paths from configFilePath and record
 * versions in the preferences. persist then prunes the directory to the newest file of each code.
 * Product version and update minute are saved together, so isUpdateOverdue measures time from the
 * last product-version save.
 */
package com.heytap.nearx.tangramconfig.task

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.ApiEnv
import com.heytap.nearx.tangramconfig.api.ConfigFormat
import com.heytap.nearx.tangramconfig.bean.ConfigInfo
import com.heytap.nearx.tangramconfig.info.ClientConfig
import java.io.File

/**
 * Local store of one product: config files "<code>@<version>.<type>" (1 SQLite database, 2 file, 3 zip; temporary
 * files end in their suffix instead) in a private directory, and their versions in preferences [getSpkey].
 * Version notions: the stored file's version ([cachedVersion] = [localVersion]) and the server's config_version
 * ([localConfigVersion] = [configVersion]); both are Int.MIN_VALUE while unknown.
 */
class ConfigRepository(
    private val context: Context,
    apiEnv: ApiEnv,
    private val productId: String,
    secondarySettings: String,
    private val settingsConfig: ClientConfig,
    private val logger: Logger,
    cacheEnabled: Boolean,
    tag: String,
    settings: ClientConfig
) : ConfigFormat {
    /**
     * Debug environments add "_test", so test data and production data never share a preferences
     * file or a directory.
     */
    private val spkey = "nearx_tangram_$productId" + if (apiEnv.isDebug()) "_test" else ""
    private val prefs = TcgPreferences(context, spkey)
    private val dir = File(context.filesDir, spkey)

    fun prepare() {
        dir.mkdirs()
    }

    override fun configFilePath(configCode: String, version: Int, configType: Int, suffix: String): String =
        File(dir.apply { mkdirs() }, "$configCode@$version." + suffix.ifEmpty { configType.toString() }).path

    /**
     * Every config shares this one repository as its format, whatever its name, version or type.
     */
    override fun create(name: String, version: Int, type: Int): ConfigFormat = this

    fun productVersion() = prefs.getInt(PRODUCT_VERSION, 0)

    fun saveProductVersion(version: Int) {
        prefs.putInt(PRODUCT_VERSION, version)
        // Stored in whole minutes as an Int, which is the unit isUpdateOverdue compares against.
        prefs.putInt(UPDATE_TIME, (System.currentTimeMillis() / 60_000).toInt())
    }

    fun cachedVersion(code: String) = prefs.getInt(FILE_VERSION + code, Int.MIN_VALUE)

    fun updateCacheVersion(code: String, version: Int) = prefs.putInt(FILE_VERSION + code, version)

    fun localConfigVersion(code: String) = configVersion(code, Int.MIN_VALUE)

    fun configVersion(code: String, default: Int) = prefs.getInt(CONFIG_VERSION + code, default)

    fun getConfigVersion(code: String): Int? = localConfigVersion(code).takeIf { it != Int.MIN_VALUE }

    fun updateConfigVersion(code: String, version: Int) = prefs.putInt(CONFIG_VERSION + code, version)

    /** The newest stored file of every config code. */
    fun localConfigs(): List<ConfigInfo> = (dir.listFiles() ?: emptyArray()).mapNotNull { file ->
        NAME.matchEntire(file.name)?.destructured?.let { (code, version, type) -> ConfigInfo(code, type.toInt(), version.toInt()) }
    }.groupBy { it.name }.map { (_, infos) -> infos.maxBy { it.version } }

    /**
     * Counts codes, not files: several versions of one code count once.
     */
    fun localConfigCount() = localConfigs().size

    /**
     * Clears both stored versions, so cachedVersion and localConfigVersion return Int.MIN_VALUE
     * again afterwards.
     */
    fun deleteConfig(code: String, type: Int, file: File) {
        file.delete()
        prefs.remove(FILE_VERSION + code)
        prefs.remove(CONFIG_VERSION + code)
        logger.debug(TAG, "config $code (type $type) deleted: $file")
    }

    fun saveNetworkType(type: Int) = prefs.putInt(NETWORK_TYPE, type)

    /**
     * Returns -1 while no network type has ever been saved.
     */
    fun networkType() = prefs.getInt(NETWORK_TYPE, -1)

    /** No successful update in the last day. */
    fun isUpdateOverdue() = System.currentTimeMillis() / 60_000 - prefs.getInt(UPDATE_TIME, 0) > 24 * 60

    /** Removes superseded versions and left-over temporary files. */
    fun persist() {
        val current = localConfigs().map { it.name to it.version }.toSet()
        dir.listFiles()?.forEach { file ->
            val match = NAME.matchEntire(file.name)
            if (match == null || match.groupValues[1] to match.groupValues[2].toInt() !in current) {
                file.delete()
            }
        }
    }

    fun getMatchConditions(): ClientConfig? = settingsConfig

    fun getSpkey() = spkey

    fun getProductId() = productId

    private companion object {
        const val TAG = "ConfigRepository"
        const val PRODUCT_VERSION = "product_version"
        const val UPDATE_TIME = "update_minute"
        const val NETWORK_TYPE = "network_type"
        const val FILE_VERSION = "file_version_"
        const val CONFIG_VERSION = "config_version_"
        /**
         * The greedy first group runs up to the last "@", so a code that itself contains "@" still
         * parses. Versions may be negative, and the type must be 1, 2 or 3.
         */
        val NAME = Regex("(.+)@(-?\\d+)\\.([123])")
    }
}
