/*
 * Receives the result of one kit call, null when there is none.
 */
package com.heytap.nearx.tangramconfig.kit

interface KitCallback<in T> {
    fun onResult(result: T?)
}
