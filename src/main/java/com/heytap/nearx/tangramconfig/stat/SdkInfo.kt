package com.heytap.nearx.tangramconfig.stat

import android.content.Context

/** Version of the SDK reported with statistics. */
object SdkInfo {
    @Volatile
    var versionName: String = ""
        private set

    fun init(context: Context, versionName: String) {
        this.versionName = versionName
    }
}
