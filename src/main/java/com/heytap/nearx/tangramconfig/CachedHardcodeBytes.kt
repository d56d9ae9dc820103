/*
 * Serves a byte array already in memory as a ByteLoader and logs the host and size on each read.
 */
package com.heytap.nearx.tangramconfig

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.api.ByteLoader

/** Built-in config package read from the classpath resource "hardcode_<host>". */
internal class CachedHardcodeBytes(
    private val bytes: ByteArray,
    private val logger: Logger,
    private val host: DynamicAreaHost
) : ByteLoader {
    /**
     * Returns the same array on every call without copying it.
     */
    override fun readBytes(): ByteArray {
        logger.debug("Hardcode", "load hardcode_${host.initialHost} (${bytes.size} bytes)")
        return bytes
    }
}
