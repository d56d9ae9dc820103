/*
 * The HTTP-DNS service as callers see it: the fallback mode per host, the white-list check and the
 * reporting of connect results.
 */
package com.heytap.common.interfaces

interface HttpDnsApi {
    fun getFallbackMode(host: String): Int

    fun checkWhiteHost(host: String)

    fun reportConnectResult(host: String, port: Int?, ip: String, resultCode: Boolean, msg: String)

    fun reportAllNetResult(url: String, protocol: String, dnsType: Int, resultCode: Boolean, isTimeout: Boolean, msg: String)
}
