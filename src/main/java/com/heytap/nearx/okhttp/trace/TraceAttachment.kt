/*
 * Adds call timing tags and a URL to a trace span, with the URL's detail set by the request's
 * trace level. DEFAULT adds nothing. HOST records scheme, host and port plus a "uri" tag. URI
 * drops the query, and FULL keeps the whole URL. When the URL host is an IPv4 literal and a
 * non-empty Host header exists, the header's domain replaces the IP in what is recorded. The
 * helper methods work on the URL's string form.
 */
package com.heytap.nearx.okhttp.trace

import com.heytap.common.bean.CallTimeStat
import com.heytap.nearx.okhttp.extension.util.CallExtFunc
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.trace.TraceLevel
import com.heytap.trace.TraceSpan
import java.util.Locale

object TraceAttachment {

    val HEADER_DOMAIN = "Host"

    val IP_MATCH_REGEX = "^((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}$"

    fun contextAttachment(span: TraceSpan, call: Call): TraceSpan {
        val callTimeStat: CallTimeStat? = CallExtFunc.getTimeStat(call)
        val traceLevel = RequestExtFunc.getTraceLevel(call.request())
        if (traceLevel == TraceLevel.DEFAULT) {
            return span
        }
        // With no time stats, valueOf receives a null Long and the tag becomes the text "null".
        span.addTag("dnsEndTime", java.lang.String.valueOf(callTimeStat?.dnsEndTime))
        span.addTag("dnsStartTime", java.lang.String.valueOf(callTimeStat?.dnsStartTime))
        span.addTag(
            "networkRequestStartTime",
            java.lang.String.valueOf(callTimeStat?.let {
                // A zero network start falls back to fallbackStart. Missing stats give "0" here,
                // not "null".
                if (it.networkRequestStart == 0L) {
                    it.fallbackStart
                } else {
                    it.networkRequestStart
                }
            } ?: 0L)
        )
        span.addTag("sslStartTime", java.lang.String.valueOf(callTimeStat?.sslStartTime))
        span.addTag("sslEndTime", java.lang.String.valueOf(callTimeStat?.sslEndTime))
        // 请求头中的域名
        val domain: String? = call.request().headers().get(HEADER_DOMAIN)
        val url: HttpUrl = call.request().url()
        // 请求直连IP且带有域名头时, 用域名替换IP
        val hasDomain = Regex(IP_MATCH_REGEX).containsMatchIn(url.host()) && !domain.isNullOrEmpty()
        when (traceLevel) {
            TraceLevel.HOST -> {
                val host = if (hasDomain && domain != null) domain else url.host()
                span.setUrl(getHostWithScheme(url).replace(url.host(), host))
                var fullPath = fullPath(url)
                if (hasDomain && domain != null) {
                    fullPath = fullPath.replace(url.host().toRegex(), domain)
                }
                span.addTag("uri", host + fullPath)
                // HOST returns here, while URI and FULL share the return at the end.
                return span
            }
            TraceLevel.URI -> {
                var baseUrl = if (hasDomain && domain != null) {
                    getBaseUrl(url.toString()).replace(url.host().toRegex(), domain)
                } else {
                    getBaseUrl(url.toString())
                }
                span.setUrl(baseUrl)
            }
            TraceLevel.FULL -> {
                var fullUrl = if (hasDomain && domain != null) {
                    url.toString().replace(url.host().toRegex(), domain)
                } else {
                    url.toString()
                }
                span.setUrl(fullUrl)
            }
            else -> {
            }
        }

        return span
    }

    // scheme:// 之后第一个 '/' 起的路径部分
    fun fullPath(url: HttpUrl): String {
        val index = url.toString().indexOf('/', url.scheme().length + 3)
        return if (index > 0) url.toString().substring(index) else ""
    }

    // 去掉查询参数
    fun getBaseUrl(url: String): String {
        val index = url.indexOf("?")
        return if (index >= 0) url.substring(0, index) else url
    }

    fun getHostWithScheme(url: HttpUrl): String {
        val portStr =
            if (url.port() != -1 && url.port() != HttpUrl.defaultPort(url.scheme())) ":" + url.port() else ""
        return String.format(
            Locale.US, "%s://%s%s",
            url.scheme(),
            url.host(),
            portStr
        )
    }
}
