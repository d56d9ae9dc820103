// Stand-in for the Conscrypt fork's FileClientSessionCache: one file per "host.port" in the given directory.
package org.oconscrypt

import java.io.File
import java.io.IOException
import javax.net.ssl.SSLSession

class FileClientSessionCache private constructor(private val dir: File) : SSLClientSessionCache {

    /**
     * Nothing here caps or evicts the files, unlike Conscrypt's cache, which keeps a bounded
     * number per directory.
     */
    override fun putSessionData(session: SSLSession, sessionData: ByteArray) {
        val host = session.peerHost ?: return
        File(dir, "$host.${session.peerPort}").writeBytes(sessionData)
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun usingDirectory(directory: File): SSLClientSessionCache {
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("not a directory: $directory")
            return FileClientSessionCache(directory)
        }
    }
}
