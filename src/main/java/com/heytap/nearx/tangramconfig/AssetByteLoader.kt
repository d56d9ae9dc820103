/*
 * Supplies bytes to ByteLoader callers by reading one whole named file from the app's assets.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import com.heytap.nearx.tangramconfig.api.ByteLoader
import java.io.IOException
import java.io.InputStream

/**
 * File-based @see [ByteLoader] implementation
 */
 class AssetByteLoader(private val context: Context, private val fileName: String) : ByteLoader {

    @Throws(IOException::class)
    override fun readBytes(): ByteArray {
        // Throws IOException when the asset cannot be opened.
        val open: InputStream = context.assets.open(fileName)
        // Loads the entire file into memory at once.
        val readBytes = open.readBytes()
        open.close()
        return readBytes
    }
}
