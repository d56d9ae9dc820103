/*
 * Exposes the retry entities as an observable list that callers subscribe to.
 */
package com.heytap.nearx.okhttp.extension.retry

import com.heytap.nearx.tangramconfig.reactive.Observable

interface RetryUpdate {
    fun getUrlOb(): Observable<List<RetryEntity>>
}
