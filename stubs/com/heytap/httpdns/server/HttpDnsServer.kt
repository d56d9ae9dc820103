// Stand-in for the HTTP-DNS server (outside code, not available): serves the protocol the client in
// com.heytap.httpdns speaks (GET /dns?host=, /whitelist, /servers, JSON answers) on 127.0.0.1 from the data it is given.
package com.heytap.httpdns.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class HttpDnsServer(private val listTtl: Long = 3600) : AutoCloseable {
    class Address(val ip: String, val ttl: Long, val carrier: String = "")

    /** Host to its addresses; these hosts are the white list. */
    val addresses = ConcurrentHashMap<String, List<Address>>()

    /** Host to its dn-unit set. */
    val sets = ConcurrentHashMap<String, String>()

    /** Paths asked so far, with their queries. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            requests.add("${exchange.requestURI.path}?${exchange.requestURI.rawQuery.orEmpty()}")
            val answer = when (exchange.requestURI.path) {
                "/dns" -> JSONObject().put("set", sets[query["host"]].orEmpty()).put("ips", JSONArray(
                    addresses[query["host"]].orEmpty().map { JSONObject().put("ip", it.ip).put("ttl", it.ttl).put("carrier", it.carrier) }
                ))
                "/whitelist" -> JSONObject().put("hosts", JSONArray(addresses.keys.toList())).put("ttl", listTtl)
                "/servers" -> JSONObject().put("hosts", JSONArray(listOf(server.address.address.hostAddress))).put("ttl", listTtl)
                else -> null
            }
            val body = answer?.toString()?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
