package com.heytap.nearx.tangramconfig.params

import com.heytap.nearx.tangramconfig.info.IdProvider

/**
 * The app's build facts handed to cloud config: channel, build number, region.
 */
class BuildInfo(val channelId: String, private val buildNum: String, private val region: String) : IdProvider() {
    override fun region(): String = region

    override fun buildNumber(): Int = buildNum.toIntOrNull() ?: 0
}
