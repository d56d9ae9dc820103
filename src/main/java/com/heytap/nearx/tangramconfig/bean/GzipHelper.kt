/*
 * Gzip compression and decompression of whole byte arrays in memory.
 */
package com.heytap.nearx.tangramconfig.bean

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object GzipHelper {

    /**
     * The gzip stream closes before toByteArray, so its trailer is already in out.
     */
    fun zip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    /**
     * Input that is not valid gzip throws.
     */
    fun unzip(bytes: ByteArray): ByteArray = GZIPInputStream(bytes.inputStream()).use { it.readBytes() }
}
