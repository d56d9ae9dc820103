/*
 * Gives the Hubble cloud config as an observable stream.
 */
package com.heytap.nearx.okhttp.extension.hubble.cloudconfig

import com.heytap.nearx.tangramconfig.reactive.Observable

interface HubbleConfigService {
    fun getHubbleConfig(): Observable<HubbleConfigEntity>
}
