/*
 * Connects the cloud-config client to an external kit service, and builds the JSON condition
 * payloads that service receives. Every kit operation first passes through ensureInitialized,
 * which calls init lazily. init registers with KitAccess and initializes CloudKitBridge once per
 * cycle of the shared initialized flag. The two JSON builders gather the product id and version,
 * match conditions, device identifiers and extra params from the ConfigRepository and
 * CloudConfigCtrl. convertKitItems turns a kit product config back into RemoteKitItem objects, and
 * notifyGatewayUpdate reports to the caller only when the gateway answers with a newer product
 * version.
 */
package com.heytap.nearx.tangramconfig.helper

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.CloudKitBridge
import com.heytap.nearx.tangramconfig.api.AreaHostSource
import com.heytap.nearx.tangramconfig.bean.ConfigInfo
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.task.ConfigCoordinator
import com.heytap.nearx.tangramconfig.task.ConfigRepository
import com.heytap.nearx.tangramconfig.task.RemoteKitItem
import com.heytap.nearx.tangramconfig.kit.KitClient
import com.heytap.nearx.tangramconfig.task.handler.DownloadResult
import com.heytap.nearx.tangramconfig.util.AppContextHolder
import com.heytap.nearx.tangramconfig.util.KitMode
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the logger, context and coordinator from the CloudConfigCtrl once, at construction, and
 * reads the product state from the ConfigRepository on each call.
 */
class KitHelper(private val configManager: CloudConfigCtrl, private val cloudConfig: ConfigRepository) {
    private val tag = "CloudConfig-KitHelper"
    private val logger: Logger = configManager.logger
    private val coordinator: ConfigCoordinator? = configManager.getConfigCoordinator()
    private val context: Context = configManager.context
    /**
     * This flag is set to true only by init, and only when isKitEnabled passes. resetKitState sets
     * it back to false, and ensureInitialized reads it to decide whether init must run again.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Returns null for both null and empty input. Otherwise it returns the UTF-8 bytes of the
     * string, so "ab" becomes a 2-byte ByteString.
     */
    private fun toByteString(str: String?): ByteString? {
        return if (TextUtils.isEmpty(str)) {
            null
        } else {
            val buffer = Buffer()
            if (str != null) {
                buffer.writeString(str, Charsets.UTF_8)
            }
            buffer.readByteString()
        }
    }

    private fun logTagged(info: Any?, tag: String) {
        logger.debug(tag, "$info")
    }

    private fun getHostUrl(): String {
        var url = ""
        val hostSource = configManager.getService(AreaHostSource::class.java)
        if (hostSource != null) {
            val pattern = Pattern.compile("https?://([^/:]*)")
            val matcher = pattern.matcher(hostSource.getUrl())
            if (matcher.find()) url = matcher.group(0)
        }
        return url
    }


    /**
     * All three checks must pass, and they are evaluated left to right with short-circuiting.
     */
    fun isKitEnabled(): Boolean {
        return KitClient.isAvailable(context) && !KitMode.isDisabled() && KitAccess.isSupported(context)
    }

    fun getCloudConfig(): ConfigRepository {
        return cloudConfig
    }


    /**
     * The result carries the keys ProductId, ProductMaxVersion, spkey, optional ConfigCode,
     * CommonSystemCondition, ExtraParams and MatchConditions. A null match condition throws
     * NullPointerException at the first condition access, and the JSONException handler below
     * doesn't catch it.
     */
    fun buildRequestJson(group: MutableList<String>?, sdk_product_id: String): String {
        if (cloudConfig == null) return ""
        val condition = cloudConfig.getMatchConditions()

        val jsonConditionTotal = JSONObject()

        try {
            // The product id comes from the caller here, whereas buildCheckConditionJson takes it
            // from the repository.
            jsonConditionTotal.put("ProductId", sdk_product_id )
            jsonConditionTotal.put("ProductMaxVersion", cloudConfig.productVersion())

            jsonConditionTotal.put("spkey", cloudConfig.getSpkey())

            // ConfigCode is written only for a non-null, non-empty group. Otherwise the key is
            // absent rather than an empty array.
            if (group != null && group.isNotEmpty()){
                val jsonArray = JSONArray()
                group.forEach {
                    jsonArray.put(it)
                }
                jsonConditionTotal.put("ConfigCode", jsonArray)
            }

            val jsonMatchCondition = JSONObject()

            jsonMatchCondition.put("processName", condition!!.packageName())
            jsonMatchCondition.put("regionCode", condition.regionCode())
            jsonMatchCondition.put("package_name", condition.packageName())
            jsonMatchCondition.put("version_code", condition.versionCode())
            jsonMatchCondition.put("build_number", condition.buildNumber())
            jsonMatchCondition.put("channel_id", condition.channelId())
            jsonMatchCondition.put("platform_brand", condition.platformBrand())
            jsonMatchCondition.put("platform_android_version", condition.platformAndroidVersion())
            jsonMatchCondition.put("platform_os_version", condition.platformOsVersion())

            jsonMatchCondition.put("model", condition.model())
            jsonMatchCondition.put("", condition.adgModel())
            jsonMatchCondition.put("preview", condition.preview())
            jsonMatchCondition.put("width", condition.resolutionWidth())
            jsonMatchCondition.put("height", condition.resolutionHeight())
            jsonMatchCondition.put("versionName", condition.versionName())

            // Each custom parameter is copied under its own key into a nested CustomMap object. A
            // null or empty map leaves CustomMap out entirely.
            val customCondition = condition.customParams()
            if (customCondition != null && customCondition.isNotEmpty()){
                var jsonCustomContainer = JSONObject()

                var iterator: Iterator<String> = customCondition.keys.iterator()
                while (iterator.hasNext()){
                    var key = iterator.next()
                    var data = "$key, Value = ${customCondition[key]}"
                    println(data)
                    jsonCustomContainer.put("$key", customCondition[key])
                }

                jsonMatchCondition.put("CustomMap", jsonCustomContainer) //additional info container!
            }

            val jsonSysCondition = JSONObject()

            // When getOptions() is null, the value passed is null, and org.json's put with a null
            // value removes the key, so missing identifiers are simply absent from the payload.
            jsonSysCondition.put("imei", configManager.getOptions()?.imei())
            jsonSysCondition.put("ouid", configManager.getOptions()?.ouid())
            jsonSysCondition.put("guid", configManager.getOptions()?.guid())
            jsonSysCondition.put("duid", configManager.getOptions()?.duid())
            jsonSysCondition.put("android_version", Build.VERSION.RELEASE)
            jsonSysCondition.put("platform_brand", condition.platformBrand())
            jsonSysCondition.put("model", condition.model())
            jsonSysCondition.put("os_version", configManager.getRomVersion())

            jsonConditionTotal.put("CommonSystemCondition", jsonSysCondition)

            val jsonExtraParams = JSONObject()

            jsonExtraParams.put("SdkVersionCode", 1211L)
            jsonExtraParams.put("hostUrl", getHostUrl())

            jsonConditionTotal.put("ExtraParams", jsonExtraParams)
            jsonConditionTotal.put("MatchConditions", jsonMatchCondition)


        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The copy constructor keeps only the five listed names, so spkey and
        // CommonSystemCondition never reach the log.
        logTagged("current cloudconfig condition : ${JSONObject(jsonConditionTotal, arrayOf("ProductId", "ProductMaxVersion", "ConfigCode", "ExtraParams", "MatchConditions"))}", tag)

        return jsonConditionTotal.toString()
    }

    /**
     * Returns a non-empty list only when all of these hold: the product ids match ignoring case,
     * the kit's max version is non-zero and not below the local productVersion, and configs is
     * non-null. For example, local version 5 with kit max 7 proceeds, while local 8 with kit max 7
     * yields an empty list.
     */
    fun convertKitItems(
        info: com.heytap.nearx.tangramconfig.kit.bean.KitProductConfig,
        configCodes: List<String>
    ): List<RemoteKitItem> {
        var kitItems: List<RemoteKitItem> = ArrayList()
        val tr = if (cloudConfig.getProductId().equals(info.getProductId(), true)) {
            // A null max version throws at the !! here, and a max version of 0 rejects the whole
            // config.
            if (info.getProductMaxVersion()!!.toInt() == 0) "" else {
                if (cloudConfig.productVersion() > info.getProductMaxVersion()!!) "" else {

                    if (info.getConfigs() == null) "" else {
                        info.getConfigs()!!.forEach {
                            val item = RemoteKitItem()
                            var reference: Int? = null
                            if (it.getConfigCode() != null) {
                                reference = cloudConfig.getConfigVersion(it.getConfigCode()!!)
                            }

                            // A ConfigInfo is built only when both the code and the content are
                            // present. Otherwise the DownloadResult carries a null ConfigInfo.
                            val ref: ConfigInfo? = if (it.getConfigCode() == null || it.getContent() == null) null else
                                ConfigInfo(
                                    it.getConfigCode()!!,
                                    it.getConfigType(),
                                    it.getVersion(),
                                    it.getFlag(),
                                    it.getContent()!!
                                )

                            item.setState(
                                DownloadResult(
                                    true,
                                    it.getLocation(),
                                    ref
                                )
                            )

                            // Empty or null content becomes a null ByteString through
                            // toByteString.
                            item.setUpdateItem(
                                UpdateConfigItem(
                                    it.getConfigCode(),
                                    it.getVersion(),
                                    "",
                                    "",
                                    0,
                                    it.getConfigType(),
                                    0,
                                    it.getFlag(),
                                    toByteString(it.getContent())
                                )
                            )

                            // An item is kept only when its code appears in configCodes, so an
                            // empty configCodes always produces an empty list even after every
                            // item has been built.
                            if (configCodes.isNotEmpty() && configCodes.contains(it.getConfigCode())) {
                                kitItems += item
                            }
                        }

                        // This early return skips the log below, which therefore runs only on the
                        // rejected branches.
                        return kitItems
                    }
                }
            }
        } else ""
        logTagged(tr, "convKitItems")
        return kitItems
    }

    /**
     * Sends the product id and pid_version to the kit gateway together with hostUrl and
     * SdkVersionCode extras. callback receives "productId:version" only when the gateway reports
     * the same product at a higher version than the local one.
     */
    fun notifyGatewayUpdate(pid_version: Int, callback: com.heytap.nearx.tangramconfig.kit.KitCallback<String>?) {

        // Returns silently, without invoking callback, when the kit cannot be initialized.
        if (!ensureInitialized()) return

        val gatewayInfo =
            com.heytap.nearx.tangramconfig.kit.bean.GatewayInfo().apply {
                this.setProductId(cloudConfig.getProductId())
                this.setVersion(pid_version)
            }

        logTagged("gateway notifytation : ${gatewayInfo}", tag)

        gatewayInfo.getExtras().put("hostUrl", getHostUrl())
        gatewayInfo.getExtras().put("SdkVersionCode", "1211")

        logTagged("gatewayUpdate gatewayInfo : ${gatewayInfo.getExtras()} --- ", tag)

        KitClient.notifyGateway(context, gatewayInfo, object : com.heytap.nearx.tangramconfig.kit.KitCallback<String> {

            override fun onResult(result: String?) {
                if (result.isNullOrEmpty()) return

                logTagged("gatewayUpdate result : $result", tag)

                // A result that isn't valid JSON makes this constructor throw JSONException, which
                // the callback doesn't catch.
                val jsonResult = JSONObject(result)
                var productId = jsonResult.optString("productId")
                var productMaxVersion = jsonResult.optInt("productMaxVersion")

                logTagged("gatewayUpdate productId : $productId --- productMaxVersion : $productMaxVersion", tag)
                logTagged("gatewayUpdate productId : $productId --- local productMaxVersion : ${cloudConfig.productVersion()}", tag)

                // optInt yields 0 for a missing or non-numeric productMaxVersion, so such replies
                // are dropped here along with those missing a productId.
                if (productId.isEmpty() || productMaxVersion <= 0) {
                    logTagged("", tag)
                    return
                }

                // Example: local version 3 and a reply of the same productId at version 5 yields
                // "pid:5". A reply at version 3 or lower returns without notifying.
                if (productId == cloudConfig.getProductId()){
                    if (productMaxVersion > cloudConfig.productVersion())
                        callback?.onResult("${productId}:${productMaxVersion}")
                    return
                }

                // This branch is reached only when the gateway names a different product, and it
                // only logs.
                logTagged("", tag)
            }
        })
    }

    /**
     * isConfigEnabled goes through ensureInitialized, so checking isActive can trigger init as a
     * side effect once isKitEnabled passes.
     */
    fun isActive() = isKitEnabled() && isConfigEnabled()

    /**
     * Because isSwitchOn is evaluated after isActive, it is reached only when both kit checks
     * already passed.
     */
    fun isForceKitMode() = isActive() && isSwitchOn()

    /**
     * After a reset, the next ensureInitialized call runs init again, which repeats
     * KitAccess.register and the CloudKitBridge init.
     */
    fun resetKitState() = initialized.set(false)

    /**
     * AppContextHolder is initialized on every call, whatever the outcome. compareAndSet ensures
     * that only one caller per flag cycle performs registration and bridge init, even when several
     * threads race here.
     */
    fun init() {
        AppContextHolder.init(configManager.context)
        if (isKitEnabled() && initialized.compareAndSet(false, true)) {
            KitAccess.register(context, configManager.productId, getHostUrl())
            CloudKitBridge.getInstance().init(
                context,
                configManager.productId,
                configManager
            )
        }
    }

    /**
     * Returns true immediately when already initialized. Otherwise it attempts init once and
     * returns false when isKitEnabled fails, which is the check every kit operation relies on.
     */
    fun ensureInitialized(): Boolean {
        if (initialized.get()) return true
        logTagged("kit mode not initialized !!!", tag)
        init()
        return initialized.get()
    }

    /**
     * Reports false without querying KitAccess when initialization fails.
     */
    fun isConfigEnabled(): Boolean {
        return if (ensureInitialized()) {
            KitAccess.isConfigEnabled(context)
        } else false
    }

    /**
     * The inner return exits the function with the queried value, after logging it.
     */
    fun isSwitchOn(): Boolean {
        return if (ensureInitialized()) {
            val switchOn = KitAccess.isSwitchOn(context)
            logTagged("" + switchOn, tag)
            return switchOn
        } else false
    }


    /**
     * Builds the same payload as buildRequestJson, with three differences. The product id comes
     * from the repository, ConfigCode lists the coordinator dispatcher's missingNames, and the
     * payload is sent by checkUpdateConfig. A null coordinator throws NullPointerException at the
     * !! below.
     */
    fun buildCheckConditionJson(): String {
        if (cloudConfig == null) return ""
        val condition = cloudConfig.getMatchConditions()

        val jsonConditionTotal = JSONObject()

        try {
            jsonConditionTotal.put("ProductId", cloudConfig.getProductId())
            jsonConditionTotal.put("ProductMaxVersion", cloudConfig.productVersion())

            jsonConditionTotal.put("spkey", cloudConfig.getSpkey())

            // A null or empty missingNames leaves ConfigCode absent, in the same way an empty
            // group does in buildRequestJson.
            val product_ids = coordinator!!.dispatcher.missingNames
            if (product_ids != null && !product_ids.isEmpty()){
                val jsonArray = JSONArray()
                product_ids.forEach {
                    jsonArray.put(it)
                }
                jsonConditionTotal.put("ConfigCode", jsonArray)
            }

            val jsonMatchCondition = JSONObject()

            jsonMatchCondition.put("processName", condition!!.packageName())
            jsonMatchCondition.put("regionCode", condition.regionCode())
            jsonMatchCondition.put("package_name", condition.packageName())
            jsonMatchCondition.put("version_code", condition.versionCode())
            jsonMatchCondition.put("build_number", condition.buildNumber())
            jsonMatchCondition.put("channel_id", condition.channelId())
            jsonMatchCondition.put("platform_brand", condition.platformBrand())
            jsonMatchCondition.put("platform_android_version", condition.platformAndroidVersion())
            jsonMatchCondition.put("platform_os_version", condition.platformOsVersion())

            jsonMatchCondition.put("model", condition.model())
            jsonMatchCondition.put("", condition.adgModel())
            jsonMatchCondition.put("preview", condition.preview())
            jsonMatchCondition.put("width", condition.resolutionWidth())
            jsonMatchCondition.put("height", condition.resolutionHeight())
            jsonMatchCondition.put("versionName", condition.versionName())

            val customCondition = condition.customParams()
            if (customCondition != null && customCondition.isNotEmpty()){
                var jsonCustomContainer = JSONObject()

                var iterator: Iterator<String> = customCondition.keys.iterator()
                while (iterator.hasNext()){
                    var key = iterator.next()
                    var data = "$key, Value = ${customCondition[key]}"
                    println(data)
                    jsonCustomContainer.put("$key", customCondition[key])
                }

                jsonMatchCondition.put("CustomMap", jsonCustomContainer) //additional info container!
            }

            // MatchConditions is attached before the system and extra sections here. JSON object
            // key order has no meaning, so the content matches buildRequestJson.
            jsonConditionTotal.put("MatchConditions", jsonMatchCondition)

            val jsonSysCondition = JSONObject()

            jsonSysCondition.put("imei", configManager.getOptions()?.imei())
            jsonSysCondition.put("ouid", configManager.getOptions()?.ouid())
            jsonSysCondition.put("guid", configManager.getOptions()?.guid())
            jsonSysCondition.put("duid", configManager.getOptions()?.duid())
            jsonSysCondition.put("android_version", Build.VERSION.RELEASE)
            jsonSysCondition.put("platform_brand", condition.platformBrand())
            jsonSysCondition.put("model", condition.model())
            jsonSysCondition.put("os_version", configManager.getRomVersion())

            jsonConditionTotal.put("CommonSystemCondition", jsonSysCondition)

            val jsonExtraParams = JSONObject()
            jsonExtraParams.put("SdkVersionCode", 1211L)
            jsonExtraParams.put("hostUrl", getHostUrl())

            jsonConditionTotal.put("ExtraParams", jsonExtraParams)


        } catch (e: JSONException) {
            e.printStackTrace()
        }

        logTagged("current cloudconfig condition : ${JSONObject(jsonConditionTotal, arrayOf("ProductId", "ProductMaxVersion", "ConfigCode", "ExtraParams", "MatchConditions"))}", tag)

        return jsonConditionTotal.toString()
    }


    /**
     * Asks the kit to check for updates with the current conditions, then calls KitAccess.report.
     */
    fun checkUpdateConfig() {
        if (!ensureInitialized()) return
        val json = buildCheckConditionJson()
        // An empty payload returns before either the update check or the report.
        if (TextUtils.isEmpty(json)) return
        KitClient.checkUpdate(
            context,
            json,
            object : com.heytap.nearx.tangramconfig.kit.KitCallback<Boolean> {
                // The Boolean result is only logged, and nothing else in this class reacts to it.
                override fun onResult(result: Boolean?) {
                    logTagged("kit侧反馈了checkUpdateConfig result : " + result, "checkUpdateConfig")
                }
            })
        // The report is issued right after checkUpdate is called, without waiting for its callback
        // result.
        KitAccess.report(context, configManager.productId, getHostUrl())
    }

    /**
     * Reports the product id and host to KitAccess without any update check, after the same
     * initialization gate.
     */
    fun reportConfig() {
        if (!ensureInitialized()) return
        KitAccess.report(context, configManager.productId, getHostUrl())
    }
}
