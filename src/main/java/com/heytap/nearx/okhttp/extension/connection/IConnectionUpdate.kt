/*
 * Gives an observable stream of ConnectionEntity updates.
 */
package com.heytap.nearx.okhttp.extension.connection

import com.heytap.nearx.tangramconfig.reactive.Observable

interface IConnectionUpdate {
    fun getConnectionOb(): Observable<ConnectionEntity>
}
