/*
 * Exposes an observable that emits the TLS reuse config entity.
 */
package com.heytap.nearx.okhttp.extension.tlsreuse

import com.heytap.nearx.tangramconfig.reactive.Observable

interface TlsConfigService {
    val tlsReuseConfig: Observable<TlsConfigEntity>
}
