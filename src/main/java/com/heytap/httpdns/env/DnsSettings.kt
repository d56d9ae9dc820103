package com.heytap.httpdns.env

/**
 * The app's HTTP-DNS options. [serverUrl] is the HTTP-DNS server's base URL ("" = no server).
 */
class DnsSettings(
    private val enable: Boolean = false,
    private val region: String = "",
    private val appId: String = "",
    private val channel: String = "",
    private val unitSetRequired: Boolean = false,
    private val innerWhiteList: List<String> = emptyList(),
    private val serverUrl: String = ""
) {
    fun isEnableHttpDns() = enable

    fun getRegion() = region

    fun getAppId() = appId

    fun getChannel() = channel

    fun isUnitSetRequired() = unitSetRequired

    fun getInnerWhiteList() = innerWhiteList

    fun getServerUrl() = serverUrl
}
