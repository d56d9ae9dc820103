/*
 * Sends GET requests to the HTTP-DNS server, trying each host in turn until one answers 200 with a
 * body, and parses that body as JSON. Every attempt carries the region parameter and, once one is
 * stored, the GSLB key.
 */
package com.heytap.httpdns.serverHost

import android.net.Uri
import com.heytap.common.Logger
import com.heytap.common.request.IRequestHandler
import com.heytap.httpdns.env.Environment
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.nearx.tangramconfig.http.HttpRequest
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.trace.AppTrace
import org.json.JSONObject

/**
 * Client of the HTTP-DNS server. [hosts] are tried in order: the server's own IPs (reached with the
 * configured server's name in the Host header), then the configured server URL, which comes last.
 * Protocol: GET <server>/<path>?<params>&region=<region>, answer 200 with a JSON object.
 */
class ServerHost(
    private val config: HttpDnsConfig,
    private val logger: Logger,
    trace: AppTrace?,
    private val hosts: List<String>,
    private val env: Environment
) {
    fun get(path: String, params: Map<String, String> = emptyMap()): JSONObject? {
        // With no registered request handler or no hosts, nothing is sent and the result is null.
        val handler = HeyCenter.getService(IRequestHandler::class.java) ?: return null
        val server = Uri.parse(hosts.lastOrNull() ?: return null)
        hosts.forEach { host ->
            val builder = HttpRequest.Builder().addParam("region", config.region)
            params.forEach { (k, v) -> builder.addParam(k, v) }
            env.getGslbKey()?.let { builder.addHeader("TAP-GSLB-KEY", it) }
            // Only the last entry is used as a full URL; each other entry is a bare host put in
            // that URL's place.
            if (host == hosts.last()) {
                builder.url(host + path)
            } else {
                val authority = if (server.port > 0) "$host:${server.port}" else host
                builder.url(server.buildUpon().encodedAuthority(authority).build().toString() + path)
                    .addHeader("Host", server.host.orEmpty())
            }
            try {
                val response = handler.doRequest(builder.build())
                val body = response.body()
                // Non-200 answers, empty bodies and exceptions, including unparsable JSON, fall
                // through to the next host.
                if (response.code() == 200 && body != null) return JSONObject(String(body))
                logger.warn(TAG, "$path from $host answered ${response.code()}")
            } catch (e: Exception) {
                logger.warn(TAG, "$path from $host failed: $e")
            }
        }
        // Null when every host failed.
        return null
    }

    private companion object {
        const val TAG = "ServerHost"
    }
}
