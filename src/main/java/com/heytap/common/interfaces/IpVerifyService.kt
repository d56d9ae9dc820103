/*
 * Lets callers check whether a host string is an IP address.
 */
package com.heytap.common.interfaces

interface IpVerifyService {
    fun verifyAsIpAddress(host: String): Boolean
}
