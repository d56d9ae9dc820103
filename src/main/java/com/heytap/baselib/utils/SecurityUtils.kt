/*
 * Verifies an ECDSA signature: the hex public key becomes bytes, is parsed as an X.509 EC key, and
 * checks the content with SHA256withECDSA.
 */
package com.heytap.baselib.utils

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object SecurityUtils {
    object ECDSA {
        /** Checks a DER SHA256withECDSA [sign] of [content] against a hex X.509 EC [publicKey]. */
        @JvmStatic
        fun verify(sign: ByteArray, content: ByteArray, publicKey: String): Boolean = try {
            // Each two hex chars become one byte, e.g. "3059" gives 0x30, 0x59; a non-hex char
            // throws.
            val keyBytes = publicKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(content)
                verify(sign)
            }
        } catch (e: Exception) {
            // Any failure (bad key text, missing algorithm, malformed signature) gives false
            // instead of throwing.
            false
        }
    }
}
