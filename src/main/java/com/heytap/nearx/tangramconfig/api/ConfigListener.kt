/*
 * Callbacks that receive a ConfigState on start, with a ConfigResult on success, and on failure.
 */
package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.bean.ConfigResult
import com.heytap.nearx.tangramconfig.bean.ConfigState

interface ConfigListener {

    fun onStart(state: ConfigState)

    fun onSuccess(result: ConfigResult, state: ConfigState)

    fun onFailure(state: ConfigState)

    companion object ListenerDefaults {

        // A shared listener whose three callbacks do nothing, for callers that need a listener but
        // no reaction.
        val noOp: ConfigListener = object : ConfigListener {

            override fun onStart(state: ConfigState) {
            }

            override fun onSuccess(result: ConfigResult, state: ConfigState) {
            }

            override fun onFailure(state: ConfigState) {
            }
        }
    }

}
