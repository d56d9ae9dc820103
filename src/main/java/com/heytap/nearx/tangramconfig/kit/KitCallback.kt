package com.heytap.nearx.tangramconfig.kit

interface KitCallback<in T> {
    fun onResult(result: T?)
}

typealias ResultCallback<T> = KitCallback<T>
