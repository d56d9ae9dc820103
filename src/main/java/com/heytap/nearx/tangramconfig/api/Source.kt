package com.heytap.nearx.tangramconfig.api

/** Receives the configs a state dispatcher finished loading, and load failures. */
interface Source<T> {
    fun reportConfig(configInfo: T)

    fun onLoadFailure(e: Throwable)
}
