/*
 * Exposes QUIC config entities as an observable stream for subscribers.
 */
package com.heytap.nearx.okhttp.extension.quicconfig

import com.heytap.nearx.tangramconfig.reactive.Observable

interface IQuicConfigUpdate {
    val quicConfigOb: Observable<QuicConfigEntity>
}
