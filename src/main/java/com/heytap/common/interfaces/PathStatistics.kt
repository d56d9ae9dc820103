/*
 * Records one success or failure of a host and port under a tag.
 */
package com.heytap.common.interfaces

interface PathStatistics {
    fun record(host: String, port: Int, tag: String, isSuccess: Boolean, msg: String?)
}
