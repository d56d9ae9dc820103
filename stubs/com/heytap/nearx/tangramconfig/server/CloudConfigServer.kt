// Stand-in for the cloud-config server (outside code, not available), on 127.0.0.1 only: answers the SDK's check-update
// (/v5/sdk/<productId>/checkUpdate; form field "body" = Base64(gzip(protobuf)), in a POST body or a GET query) from the
// packages it was given, comparing their versions with those in the request, and serves the packages signed with its
// own P-256 key. Starting it points TestEnv (the SDK's test environment) at it.
package com.heytap.nearx.tangramconfig.server

import com.heytap.env.TestEnv
import com.heytap.nearx.tangramconfig.bean.BatchCheckUpdateConfigRequest
import com.heytap.nearx.tangramconfig.bean.BatchCheckUpdateConfigResponse
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.tangramconfig.bean.GzipHelper
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.sun.net.httpserver.HttpServer
import okio.Buffer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CloudConfigServer : AutoCloseable {
    private class Pkg(val type: Int, val version: Int, val file: ByteArray)

    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val packages = ConcurrentHashMap<String, Pkg>()
    private val productVersions = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Paths asked so far. */
    val requests = CopyOnWriteArrayList<String>()

    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Hex X.509 form of the key the packages are signed with. */
    val publicKey: String = keys.public.encoded.joinToString("") { "%02x".format(it) }

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            val parts = path.split('/')
            val answer = when {
                path.endsWith("/checkUpdate") && parts.size == 5 -> {
                    val form = if (exchange.requestMethod == "POST") exchange.requestBody.readBytes().decodeToString()
                    else URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("body="), "UTF-8")
                    checkUpdate(parts[3], form)
                }
                parts.size == 5 && parts[1] == "download" ->
                    packages["${parts[2]}/${parts[3]}"]?.takeIf { it.version.toString() == parts[4] }?.file
                else -> null
            }
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            answer?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        TestEnv.setCloudConfig(url, publicKey)
    }

    /** Publishes [payload] as [version] of config [code] ([type] 1 database, 2 file, 3 zip), signed by [signer]. */
    fun publish(productId: String, code: String, type: Int, version: Int, payload: ByteArray, signer: PrivateKey = keys.private) {
        packages["$productId/$code"] = Pkg(type, version, pack(code, type, version, payload, signer))
        productVersions.merge(productId, 1, Int::plus)
    }

    /** Withdraws config [code]: clients that hold it are told version -1. */
    fun withdraw(productId: String, code: String) {
        packages.computeIfPresent("$productId/$code") { _, old -> Pkg(old.type, -1, ByteArray(0)) }
        productVersions.merge(productId, 1, Int::plus)
    }

    private fun checkUpdate(productId: String, form: String): ByteArray {
        val body = form.split('&').first { it.startsWith("body=") }.substringAfter('=')
        val request = BatchCheckUpdateConfigRequest.ADAPTER.decode(GzipHelper.unzip(Base64.getUrlDecoder().decode(body)))
        val items = request.product.filter { it.product_id == productId }.flatMap { it.item }.mapNotNull { held ->
            val pkg = packages["$productId/${held.config_code}"] ?: return@mapNotNull null
            val version = held.version ?: Int.MIN_VALUE
            when {
                pkg.version > 0 && pkg.version > version -> UpdateConfigItem(
                    held.config_code, pkg.version, "$url/download/$productId/${held.config_code}/${pkg.version}",
                    "", pkg.version, pkg.type, 0, 0, null
                )
                pkg.version < 0 && version > 0 -> UpdateConfigItem(held.config_code, -1, "", "", -1, pkg.type, 0, 0, null)
                else -> null
            }
        }
        val products = if (items.isEmpty()) emptyList() else listOf(CheckUpdateConfigResponse(items, productVersions[productId] ?: 0))
        return GzipHelper.zip(BatchCheckUpdateConfigResponse.ADAPTER.encode(BatchCheckUpdateConfigResponse(200, products)))
    }

    override fun close() = server.stop(0)

    companion object {
        /** The signed layout the SDK reads: short, short, int length, short n, code[n], int version, byte type, content, signature. */
        fun pack(code: String, type: Int, version: Int, content: ByteArray, signer: PrivateKey): ByteArray {
            val name = code.toByteArray()
            val sign = Signature.getInstance("SHA256withECDSA").run {
                initSign(signer)
                update(content)
                sign()
            }
            return Buffer().writeShort(0).writeShort(0).writeInt(2 + name.size + 4 + 1 + content.size)
                .writeShort(name.size).write(name).writeInt(version).writeByte(type).write(content).write(sign)
                .readByteArray()
        }
    }
}
