/*
 * Exposes an observable that emits the current list of timeout entities.
 */
package com.heytap.nearx.okhttp.extension.timeouts

import com.heytap.nearx.tangramconfig.reactive.Observable

interface ITimeoutsUpdate {
    val timeoutObs: Observable<List<TimeoutsEntity>>
}
