/*
 * Defines the protobuf messages of the config update check. A batch request holds one request per
 * product, each listing the config items held locally with device and app conditions. A batch
 * response holds one response per product with the configs to update. Each field's tag, adapter
 * and label come from its @WireField annotation, and each class's ADAPTER is built from those
 * annotations by Wire's runtime message adapter. Request messages are built through nested
 * Builders whose public fields have the same names as the message fields, and response classes
 * declare no Builder.
 */
package com.heytap.nearx.tangramconfig.bean

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label.REPEATED
import okio.ByteString

// 云控检查更新协议（protobuf）：Wire 运行时按 @WireField 反射编解码
private const val STR = "com.squareup.wire.ProtoAdapter#STRING"
/**
 * Adapter references are "class#staticField" strings that Wire resolves by reflection when an
 * adapter is built, so a misspelled reference fails at that point and not at compile time.
 */
private const val INT = "com.squareup.wire.ProtoAdapter#INT32"
/**
 * Prefix for this file's own message adapters: PKG + "SystemCondition#ADAPTER" names
 * SystemCondition.ADAPTER, so the string must change if these classes move to another package.
 */
private const val PKG = "com.heytap.nearx.tangramconfig.bean."

/**
 * The top-level request: a repeated list of per-product requests and one set of device-wide
 * conditions for the whole batch.
 */
class BatchCheckUpdateConfigRequest(
    @field:WireField(tag = 1, adapter = PKG + "CheckUpdateConfigRequest#ADAPTER", label = REPEATED)
    @JvmField val product: List<CheckUpdateConfigRequest>,
    @field:WireField(tag = 2, adapter = PKG + "CommonSystemCondition#ADAPTER")
    @JvmField val common_system_condition: CommonSystemCondition?,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<BatchCheckUpdateConfigRequest, BatchCheckUpdateConfigRequest.Builder>(ADAPTER, unknownFields) {
    /**
     * newBuilder always throws, so an instance cannot be copied or edited through a builder; build
     * a new message instead.
     */
    override fun newBuilder() = throw UnsupportedOperationException()

    /**
     * Wire's runtime adapter pairs each message field with the builder field of the same name, so
     * renaming only one side breaks encoding or decoding.
     */
    class Builder : Message.Builder<BatchCheckUpdateConfigRequest, Builder>() {
        // There is no setter for product; callers add entries to this public list before build.
        @JvmField var product: MutableList<CheckUpdateConfigRequest> = mutableListOf()
        @JvmField var common_system_condition: CommonSystemCondition? = null
        fun common_system_condition(v: CommonSystemCondition?) = apply { common_system_condition = v }
        // build passes buildUnknownFields, so fields decoded from tags this class does not know
        // are kept in the message.
        override fun build() = BatchCheckUpdateConfigRequest(product, common_system_condition, buildUnknownFields())
    }

    companion object {
        /**
         * Initialized with the companion and passed to the Message constructor of every instance,
         * so it exists before the first message is created.
         */
        @JvmField val ADAPTER: ProtoAdapter<BatchCheckUpdateConfigRequest> =
            ProtoAdapter.newMessageAdapter(BatchCheckUpdateConfigRequest::class.java)
    }
}

/**
 * Request for one product: the config items it holds, its device and app conditions, product id,
 * request id, a free-form string map and the product version.
 */
class CheckUpdateConfigRequest(
    @field:WireField(tag = 1, adapter = PKG + "CheckUpdateConfigItem#ADAPTER", label = REPEATED)
    @JvmField val item: List<CheckUpdateConfigItem>,
    @field:WireField(tag = 2, adapter = PKG + "SystemCondition#ADAPTER")
    @JvmField val system_condition: SystemCondition?,
    @field:WireField(tag = 3, adapter = STR) @JvmField val product_id: String?,
    @field:WireField(tag = 4, adapter = STR) @JvmField val req_id: String?,
    @field:WireField(tag = 5, keyAdapter = STR, adapter = STR) @JvmField val custom_params: Map<String, String>,
    @field:WireField(tag = 6, adapter = INT) @JvmField val product_version: Int?,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigRequest, CheckUpdateConfigRequest.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder() = throw UnsupportedOperationException()

    /**
     * Only item, system_condition, req_id and product_version have setters; product_id and
     * custom_params are filled by assigning or changing the public fields.
     */
    class Builder : Message.Builder<CheckUpdateConfigRequest, Builder>() {
        @JvmField var item: MutableList<CheckUpdateConfigItem> = mutableListOf()
        @JvmField var system_condition: SystemCondition? = null
        @JvmField var product_id: String? = null
        @JvmField var req_id: String? = null
        // Starts empty; Wire writes one entry per key, so an empty map sends nothing.
        @JvmField var custom_params: MutableMap<String, String> = mutableMapOf()
        @JvmField var product_version: Int? = null
        // Copies the argument into a new mutable list, so later changes to the caller's list do
        // not reach the builder.
        fun item(v: List<CheckUpdateConfigItem>) = apply { item = v.toMutableList() }
        fun system_condition(v: SystemCondition?) = apply { system_condition = v }
        fun req_id(v: String?) = apply { req_id = v }
        fun product_version(v: Int?) = apply { product_version = v }
        // product_id stays null unless the public field was assigned, and null optional fields are
        // left out of the encoding.
        override fun build() = CheckUpdateConfigRequest(
            item, system_condition, product_id, req_id, custom_params, product_version, buildUnknownFields()
        )
    }

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<CheckUpdateConfigRequest> =
            ProtoAdapter.newMessageAdapter(CheckUpdateConfigRequest::class.java)
    }
}

/**
 * One config held locally: its code, which the message declares non-null, and two optional version
 * numbers.
 */
class CheckUpdateConfigItem(
    @field:WireField(tag = 1, adapter = STR) @JvmField val config_code: String,
    @field:WireField(tag = 2, adapter = INT) @JvmField val version: Int?,
    @field:WireField(tag = 3, adapter = INT) @JvmField val config_version: Int?,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigItem, CheckUpdateConfigItem.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder() = throw UnsupportedOperationException()

    /**
     * Has setters for config_code and version only; config_version is set through its public
     * field.
     */
    class Builder : Message.Builder<CheckUpdateConfigItem, Builder>() {
        @JvmField var config_code: String? = null
        @JvmField var version: Int? = null
        @JvmField var config_version: Int? = null
        fun config_code(v: String?) = apply { config_code = v }
        fun version(v: Int?) = apply { version = v }
        // An unset config_code becomes an empty string here because the message field cannot be
        // null; an unset version or config_version stays null and is left out of the encoding.
        override fun build() = CheckUpdateConfigItem(config_code ?: "", version, config_version, buildUnknownFields())
    }

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<CheckUpdateConfigItem> =
            ProtoAdapter.newMessageAdapter(CheckUpdateConfigItem::class.java)
    }
}

/**
 * Device and app conditions of one product request; every field may be null, and a null field is
 * not encoded.
 */
class SystemCondition(
    @field:WireField(tag = 1, adapter = STR) @JvmField val adg_model: String?,
    @field:WireField(tag = 2, adapter = INT) @JvmField val build_number: Int?,
    @field:WireField(tag = 3, adapter = STR) @JvmField val channel_id: String?,
    @field:WireField(tag = 4, adapter = STR) @JvmField val package_name: String?,
    @field:WireField(tag = 5, adapter = INT) @JvmField val preview: Int?,
    @field:WireField(tag = 6, adapter = STR) @JvmField val region_code: String?,
    @field:WireField(tag = 7, adapter = INT) @JvmField val version_code: Int?,
    @field:WireField(tag = 8, adapter = STR) @JvmField val platform_os_version: String?,
    @field:WireField(tag = 9, adapter = STR) @JvmField val platform_android_version: String?,
    @field:WireField(tag = 10, adapter = STR) @JvmField val version_name: String?,
    @field:WireField(tag = 11, adapter = INT) @JvmField val resolution_width: Int?,
    @field:WireField(tag = 12, adapter = INT) @JvmField val resolution_height: Int?,
    @field:WireField(tag = 13, adapter = STR) @JvmField val imei: String?,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SystemCondition, SystemCondition.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder() = throw UnsupportedOperationException()

    class Builder : Message.Builder<SystemCondition, Builder>() {
        @JvmField var adg_model: String? = null
        @JvmField var build_number: Int? = null
        @JvmField var channel_id: String? = null
        @JvmField var package_name: String? = null
        @JvmField var preview: Int? = null
        @JvmField var region_code: String? = null
        @JvmField var version_code: Int? = null
        @JvmField var platform_os_version: String? = null
        @JvmField var platform_android_version: String? = null
        @JvmField var version_name: String? = null
        @JvmField var resolution_width: Int? = null
        @JvmField var resolution_height: Int? = null
        @JvmField var imei: String? = null
        // Only the first nine fields have setters; version_name, resolution_width,
        // resolution_height and imei are set by assigning their public fields.
        fun adg_model(v: String?) = apply { adg_model = v }
        fun build_number(v: Int?) = apply { build_number = v }
        fun channel_id(v: String?) = apply { channel_id = v }
        fun package_name(v: String?) = apply { package_name = v }
        fun preview(v: Int?) = apply { preview = v }
        fun region_code(v: String?) = apply { region_code = v }
        fun version_code(v: Int?) = apply { version_code = v }
        fun platform_os_version(v: String?) = apply { platform_os_version = v }
        fun platform_android_version(v: String?) = apply { platform_android_version = v }
        // Constructor arguments are positional and follow tag order 1 to 13, so a field added to
        // the message must go in here at the same position.
        override fun build() = SystemCondition(
            adg_model, build_number, channel_id, package_name, preview, region_code, version_code,
            platform_os_version, platform_android_version, version_name, resolution_width, resolution_height, imei,
            buildUnknownFields()
        )
    }

    companion object {
        /**
         * Referenced as PKG + "SystemCondition#ADAPTER" by CheckUpdateConfigRequest, so it must
         * stay a public static field named ADAPTER.
         */
        @JvmField val ADAPTER: ProtoAdapter<SystemCondition> = ProtoAdapter.newMessageAdapter(SystemCondition::class.java)
    }
}

/**
 * Device ids and platform details sent once per batch in BatchCheckUpdateConfigRequest, not in
 * each product request.
 */
class CommonSystemCondition(
    @field:WireField(tag = 1, adapter = STR) @JvmField val duid: String?,
    @field:WireField(tag = 2, adapter = STR) @JvmField val ouid: String?,
    @field:WireField(tag = 3, adapter = STR) @JvmField val guid: String?,
    @field:WireField(tag = 4, adapter = STR) @JvmField val model: String?,
    @field:WireField(tag = 5, adapter = STR) @JvmField val platform_brand: String?,
    @field:WireField(tag = 6, adapter = STR) @JvmField val android_version: String?,
    @field:WireField(tag = 7, adapter = STR) @JvmField val os_version: String?,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CommonSystemCondition, CommonSystemCondition.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder() = throw UnsupportedOperationException()

    /**
     * No setters are declared; all seven fields are assigned directly before build.
     */
    class Builder : Message.Builder<CommonSystemCondition, Builder>() {
        @JvmField var duid: String? = null
        @JvmField var ouid: String? = null
        @JvmField var guid: String? = null
        @JvmField var model: String? = null
        @JvmField var platform_brand: String? = null
        @JvmField var android_version: String? = null
        @JvmField var os_version: String? = null
        override fun build() = CommonSystemCondition(
            duid, ouid, guid, model, platform_brand, android_version, os_version, buildUnknownFields()
        )
    }

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<CommonSystemCondition> =
            ProtoAdapter.newMessageAdapter(CommonSystemCondition::class.java)
    }
}

/**
 * Batch reply: an optional error code and a repeated list of per-product responses.
 */
class BatchCheckUpdateConfigResponse(
    @field:WireField(tag = 1, adapter = INT) @JvmField val error_code: Int?,
    @field:WireField(tag = 2, adapter = PKG + "CheckUpdateConfigResponse#ADAPTER", label = REPEATED)
    @JvmField val product: List<CheckUpdateConfigResponse>,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<BatchCheckUpdateConfigResponse, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder() = throw UnsupportedOperationException()

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<BatchCheckUpdateConfigResponse> =
            ProtoAdapter.newMessageAdapter(BatchCheckUpdateConfigResponse::class.java)
    }
}

/**
 * Reply for one product: the configs to update and the product version, which this class declares
 * non-null.
 */
class CheckUpdateConfigResponse(
    @field:WireField(tag = 1, adapter = PKG + "UpdateConfigItem#ADAPTER", label = REPEATED)
    @JvmField val item: List<UpdateConfigItem>,
    @field:WireField(tag = 2, adapter = INT) @JvmField val product_version: Int,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigResponse, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder() = throw UnsupportedOperationException()

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<CheckUpdateConfigResponse> =
            ProtoAdapter.newMessageAdapter(CheckUpdateConfigResponse::class.java)
    }
}

/**
 * One config to update; every field except content is declared non-null, while content is optional
 * bytes held as an Okio ByteString.
 */
class UpdateConfigItem(
    @field:WireField(tag = 1, adapter = STR) @JvmField val config_code: String,
    @field:WireField(tag = 2, adapter = INT) @JvmField val version: Int,
    @field:WireField(tag = 3, adapter = STR) @JvmField val url: String,
    @field:WireField(tag = 4, adapter = STR) @JvmField val md5: String,
    @field:WireField(tag = 5, adapter = INT) @JvmField val config_version: Int,
    @field:WireField(tag = 6, adapter = INT) @JvmField val type: Int,
    @field:WireField(tag = 7, adapter = INT) @JvmField val download_under_wifi: Int,
    @field:WireField(tag = 8, adapter = INT) @JvmField val flag: Int,
    @field:WireField(tag = 9, adapter = "com.squareup.wire.ProtoAdapter#BYTES") @JvmField val content: ByteString?,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<UpdateConfigItem, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder() = throw UnsupportedOperationException()

    companion object {
        // Referenced by name from the item field of CheckUpdateConfigResponse, so this field's
        // name and class must stay as that string expects.
        @JvmField val ADAPTER: ProtoAdapter<UpdateConfigItem> = ProtoAdapter.newMessageAdapter(UpdateConfigItem::class.java)
    }
}
