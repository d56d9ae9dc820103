package com.heytap.nearx.tangramconfig.bean

/**
 * The query of one service-method call: equality filters ([queryMap]) and LIKE filters ([likeMap]) keyed by
 * entity field names (rewritten to "dataN" columns by the converter), the entity type and the return shape.
 */
class QueryParams(
    val configCode: String,
    val entityType: Class<*>,
    val isList: Boolean
) {
    val queryMap: MutableMap<String, String> = LinkedHashMap()
    var likeMap: MutableMap<String, String>? = null
    var areaHost: String? = null
    private val extras = LinkedHashMap<String, String?>()

    fun putParam(key: String, value: String?) {
        extras[key] = value
    }

    override fun toString() =
        "QueryParams[$configCode, ${entityType.simpleName}${if (isList) " list" else ""}, query=$queryMap, like=$likeMap, params=$extras]"
}
