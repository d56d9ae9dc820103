/*
 * Mutable holder of one connect result, filled through the setters and read through the getters,
 * with msg null until set.
 */
package com.heytap.httpdns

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

    fun isTimeout(): Boolean = timeout

    fun isSuccess(): Boolean = success

    fun getMsg(): String? = msg
}
