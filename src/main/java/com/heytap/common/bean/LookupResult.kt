/*
 * Result of one lookup step, built through Builder; newBuilder copies its fields so a step can
 * change one and rebuild.
 */
package com.heytap.common.bean

import okhttp3.httpdns.IpInfo

/** Result of one step of the DNS lookup chain. */
class LookupResult private constructor(
    private val ipList: MutableList<IpInfo>?,
    private val code: Int,
    private val selector: Any?
) {
    fun ipList(): MutableList<IpInfo>? = ipList

    /**
     * The copy passes on the same ipList object, not a duplicate of it.
     */
    fun newBuilder() = Builder().ipList(ipList).code(code).selector(selector)

    class Builder {
        private var ipList: MutableList<IpInfo>? = null
        // Code stays 0 and selector null when never set.
        private var code = 0
        private var selector: Any? = null

        fun ipList(list: MutableList<IpInfo>?) = apply { ipList = list }

        fun code(code: Int) = apply { this.code = code }

        fun selector(selector: Any?) = apply { this.selector = selector }

        fun build() = LookupResult(ipList, code, selector)
    }
}
