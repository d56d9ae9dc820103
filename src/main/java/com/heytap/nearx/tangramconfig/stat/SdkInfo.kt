package com.heytap.nearx.tangramconfig.stat

import android.content.Context

/** Version of the SDK for statistics; nothing in this SDK reports it, so nothing is kept. */
object SdkInfo {
    /**
     * Both arguments are ignored; calling this has no effect.
     */
    fun init(context: Context, versionName: String) {}
}
