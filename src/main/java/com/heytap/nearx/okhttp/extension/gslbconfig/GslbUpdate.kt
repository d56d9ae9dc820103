/*
 * Exposes an observable that emits the current list of GSLB entities.
 */
package com.heytap.nearx.okhttp.extension.gslbconfig

import com.heytap.nearx.tangramconfig.reactive.Observable

interface GslbUpdate {
    fun getGslbOb(): Observable<List<GslbEntity>>
}
