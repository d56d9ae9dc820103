package com.heytap.nearx.tangramconfig.convert

import com.heytap.nearx.tangramconfig.bean.ConfigBean
import com.heytap.nearx.tangramconfig.bean.QueryParams

/** Shapes the queried list into the method's return value (the list itself, or its first element). */
interface EntityAdapter {
    fun <R> adapt(params: QueryParams, entities: List<Any?>): R
}

/** Answers with converted entities. */
interface EntityQueryProvider {
    /**
     * Entities here are already converted.
     */
    fun query(params: QueryParams): List<Any?>
}

/** Answers with raw database rows. */
interface EntityBeanProvider {
    /**
     * Rows come unconverted, as an Iterable rather than a List.
     */
    fun query(params: QueryParams): Iterable<ConfigBean>
}

/** Answers with files. */
interface EntityListProvider {
    /**
     * Same shape as EntityQueryProvider, but the list holds files.
     */
    fun query(params: QueryParams): List<Any?>
}
