package com.heytap.httpdns.allnet

/** Switch and credentials of the all-network ("ext") HTTP DNS. */
class AllNetConfig(
    private val enable: Boolean = false,
    private val channelId: String = "",
    private val appId: String = "",
    private val appKey: String = "",
    private val appSecret: String = ""
) {
    fun isEnable() = enable

    fun getChannelId() = channelId

    fun getAppId() = appId

    fun getAppKey() = appKey

    fun getAppSecret() = appSecret
}
