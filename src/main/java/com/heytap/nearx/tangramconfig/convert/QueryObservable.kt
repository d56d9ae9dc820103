/*
 * Runs queries for one config key against the entity provider that the controller gives for the
 * key's current version. queryEntities chooses how to query by provider type. It passes ConfigBean
 * rows through a converter when one is found, logs the raw result, and then hands it to the
 * EntityAdapter. Any exception gives the adapter's result for an empty list. Factory.create
 * returns this class or the reactive ConfigObservable subclass.
 */
package com.heytap.nearx.tangramconfig.convert

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.Convertible
import com.heytap.nearx.tangramconfig.api.Converter
import com.heytap.nearx.tangramconfig.bean.ConfigBean
import com.heytap.nearx.tangramconfig.bean.QueryParams
import java.util.Collections
import java.util.WeakHashMap

internal open class QueryObservable<T> protected constructor(
    private val config: CloudConfigCtrl,
    val key: String
) {

    protected val label = "Observable[$key]"

    /**
     * These params have already had their maps rewritten in place, so each params object is
     * transformed only once. Weak keys let discarded params be collected.
     */
    private val paramsApplied = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<QueryParams, Boolean>()))

    /**
     * Each read calls newEntityProvider again with the current version. A null provider throws
     * here.
     */
    private val provider get() =
        config.newEntityProvider(key, config.getConfigVersion(key))!!

    // resolved once at creation (that starts the config's refresh), then at each query: the type learnt from the server replaces it
    init { provider }

    private fun <T> resolveConverter(params: QueryParams, type: Class<T>): Converter<T, Any>? {
        return config.getConverter<T, Any>(type, params.entityType).apply {
            // Nothing is applied when both maps are empty or these params were already
            // transformed.
            if ((params.queryMap.isNullOrEmpty() && params.likeMap.isNullOrEmpty()) || params in paramsApplied) {
                ;
                return@apply
            }
            applyParams(this,
                        params.queryMap)
            applyParams(this,
                        params.likeMap)
            paramsApplied.add(params)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun applyParams(converter: Any?, params: MutableMap<String, String>?) {
        // The map's contents are replaced with the output of transformParams, so the caller's
        // QueryParams is changed in place.
        if (!params.isNullOrEmpty() && converter is Convertible) {
            converter.transformParams(params).apply {
                params.also {
                    it.clear();
                    it.putAll(this)
                }
            }
        }
    }

    protected fun <R> queryEntities(params: QueryParams, mapper: EntityAdapter): R = try {
        // The local copy means the provider is created once per query and not once per branch.
        when (val provider = provider) {
            is EntityQueryProvider -> provider.query(params)
            is EntityBeanProvider -> {
                val converter = resolveConverter(params, ConfigBean::class.java)
                provider.query(params).toList().map {
                    // The bean is kept unchanged when no converter is found or convert returns
                    // null.
                    converter?.convert(it) ?: it
                }
            }
            is EntityListProvider -> provider.query(params)
            else -> emptyList()
        }.also { result ->
            config.logger.debug(
                "Query[$key]",
                "\n$params, \nEntityProvider：${provider.javaClass.simpleName}, \nQueryResult：$result"
            )
        }.let {
            // A null provider result throws here, and the catch below turns it into an empty-list
            // adaptation.
            mapper.adapt(params, it!!)
        }
    } catch (e: Exception) {
        config.logger.error("Query[$key]", "query entities failed , reason is $e")
        mapper.adapt(params, emptyList())
    }

    @Suppress("UNCHECKED_CAST")
    open fun <R> query(params: QueryParams, mapper: EntityAdapter): R =
        queryEntities(params, mapper)

    companion object Factory {
        // Reactive callers get a ConfigObservable that re-queries on state changes. Other callers
        // get a plain one-shot query.
        fun <T> create(config: CloudConfigCtrl, key: String, isReactive: Boolean) =
            if (isReactive) {
                ConfigObservable<T>(config,
                                                                             key)
            } else {
                QueryObservable<T>(config,
                                                                                key)
            }
    }

}
