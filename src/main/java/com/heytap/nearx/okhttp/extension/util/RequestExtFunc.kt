/*
 * Java-callable helpers that read and write a request's retry and trace state. That state lives in
 * the RequestAttachInfo tag, which every built Request creates and every newBuilder copy shares.
 * So a retry flag set through one copy is seen on all of them. When the tag is missing, the
 * getters fall back to defaults: not retrying, zero retries, custom headers on, and the default
 * trace level.
 */
package com.heytap.nearx.okhttp.extension.util

import com.heytap.common.a.RequestAttachInfo
import com.heytap.nearx.okhttp3.Request
import com.heytap.trace.TraceLevel

/** The request's attach info: the per-request settings and retry state, shared by all copies of the request. */
fun Request.getAttachInfo(): RequestAttachInfo? = tag(RequestAttachInfo::class.java)

object RequestExtFunc {
    @JvmStatic
    fun getRetryStatus(request: Request): Boolean = request.getAttachInfo()?.isRetry ?: false

    @JvmStatic
    fun setRetryStatus(request: Request) {
        request.getAttachInfo()?.isRetry = true
    }

    @JvmStatic
    fun getRetryTime(request: Request): Int = request.getAttachInfo()?.retryTime ?: 0

    @JvmStatic
    fun setRetryTime(request: Request, retryTime: Int) {
        request.getAttachInfo()?.retryTime = retryTime
    }

    @JvmStatic
    fun setLastResponseCode(request: Request, code: Int) {
        request.getAttachInfo()?.lastResponseCode = code
    }

    @JvmStatic
    fun setTargetIP(request: Request, ip: String) {
        // The target IP is a field of this Request object, not of the shared tag, so copies of the
        // request do not see it.
        request.targetIp = ip
    }

    @JvmStatic
    fun getTargetIp(request: Request): String? = request.targetIp

    @JvmStatic
    fun isEnableCustomizeHeader(request: Request): Boolean = request.getAttachInfo()?.enableCustomizeHeader ?: true

    @JvmStatic
    fun getTraceLevel(request: Request): TraceLevel = request.getAttachInfo()?.traceLevel ?: TraceLevel.DEFAULT
}
