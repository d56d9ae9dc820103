package com.heytap.nearx.tangramconfig.util

import android.content.Context

/** Application context for the static stores. */
object AppContextHolder {
    @Volatile
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
