/*
 * Wraps a config listener as an Int-taking function; each call forwards the trace's name, version
 * and content only when its state reports a new version or an update.
 */
package com.heytap.nearx.tangramconfig

import com.heytap.nearx.tangramconfig.api.ConfigChangeListener
import com.heytap.nearx.tangramconfig.bean.ConfigStates
import com.heytap.nearx.tangramconfig.bean.ConfigTrace

class ChangeNotifier(
    private val info: ConfigTrace,
    private val listener: ConfigChangeListener<*>
) : (Int) -> Unit {

   fun dispatchChange(status: Int) {
        if (ConfigStates.isNewVersion(info.state) || ConfigStates.isUpdated(info.state)) {
            listener.onChanged(info.name, info.version, info.content)
        }
    }

    override fun invoke(status: Int) {
        dispatchChange(status)
    }
}
