/*
 * Cloud config service that delivers AppBackGroundRunningDetectEntity updates as an Observable.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import com.heytap.nearx.tangramconfig.reactive.Observable

interface WeakNetConfigAppBackRunningService {
    val appBackGroundRunningDetect: Observable<AppBackGroundRunningDetectEntity>
}
