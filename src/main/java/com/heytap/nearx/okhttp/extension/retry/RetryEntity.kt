/*
 * Holds one configured retry rule: an endpoint URL paired with its retry count, both stored as
 * strings.
 */
package com.heytap.nearx.okhttp.extension.retry

import com.heytap.nearx.tangramconfig.anotation.FieldIndex

data class RetryEntity(
    //接口地址
    @FieldIndex(index = 1)
    val retryUrl: String = "",
    //接口重试次数，上限默认2次，设置为负数表示不生效
    @FieldIndex(index = 2)
    val retryCount: String = ""
)
