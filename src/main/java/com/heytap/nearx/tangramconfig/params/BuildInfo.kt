package com.heytap.nearx.tangramconfig.params

import com.heytap.nearx.tangramconfig.info.IdProvider

/**
 * The app's build facts handed to cloud config: channel, build number, region.
 */
class BuildInfo(private val channelId: String, private val buildNum: String, private val region: String) : IdProvider() {
    override fun channelId(): String = channelId

    override fun region(): String = region

    override fun buildNumber(): Int = buildNum.toIntOrNull() ?: 0
}
