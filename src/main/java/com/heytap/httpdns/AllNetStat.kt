package com.heytap.httpdns

typealias a_2 = AllNetStat

/** Result of one connect: timed out, succeeded, message. */
class AllNetStat(
    private var timeout: Boolean = false,
    private var success: Boolean = false,
    private var msg: String? = null
) {
    fun setTimeout(timeout: Boolean) {
        this.timeout = timeout
    }

    fun setSuccess(success: Boolean) {
        this.success = success
    }

    fun setMsg(msg: String) {
        this.msg = msg
    }

    fun a(): Boolean = timeout

    fun b(): Boolean = success

    fun c(): String? = msg
}
