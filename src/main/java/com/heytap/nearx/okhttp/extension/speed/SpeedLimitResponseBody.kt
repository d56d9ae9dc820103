/*
 * Wraps a ResponseBody so that reads go through a ForwardingSource. While speedManager reports the
 * download limit as reached, each read is bracketed by beforeRead and afterRead and drawn in
 * DEFAULT_BUFFER_SIZE pieces. The SpeedDetector counts the bytes read whenever it asks to record
 * flow, and the wrapped source is built once and reused.
 */
package com.heytap.nearx.okhttp.extension.speed

import com.heytap.common.util.Numbers
import com.heytap.nearx.okhttp3.MediaType
import com.heytap.nearx.okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import java.io.IOException

/**
 * @des 下载网络限速
 */
internal class SpeedLimitResponseBody(
        private val responseBody: ResponseBody,
        private val speedDetector: SpeedDetector,
        private val speedManager: SpeedManager
) : ResponseBody() {
    private var source: BufferedSource? = null

    override fun contentLength(): Long {
        return Numbers.orZero(responseBody.contentLength())
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        var s = source
        // Built on the first call and cached, so repeated source() calls return the same
        // BufferedSource, and the bytes already in its buffer stay readable.
        if (null == s) {
            s = wrap(responseBody.source()).buffer()
            source = s
        }
        return s
    }

    private fun wrap(source: Source): Source {
        return object : ForwardingSource(source) {
            @Throws(IOException::class)
            override fun read(sink: Buffer, bytesCount: Long): Long {
                val bytesRead: Long

                // 未达到流量阈值时，执行正常的读取操作
                if (!speedManager.isDownFlowLimit()) {
                    bytesRead = super.read(sink, bytesCount)
                } else {
                    // 达到流量阈值，执行限速操作
                    speedManager.beforeRead()
                    // 不使用传递进来的参数 bytesCount，而是使用默认缓存大小
                    bytesRead = super.read(sink, DEFAULT_BUFFER_SIZE.toLong())
                    // afterRead gets the actual count, which can exceed bytesCount: a request for
                    // 100 bytes may return up to DEFAULT_BUFFER_SIZE bytes. At end of stream, -1
                    // skips the throttling step.
                    if (bytesRead != -1L) {
                        // It returns -1 to indicate "end of stream".
                        // 如果此次读取并非因为 EOF 而引起，则进行限速
                        speedManager.afterRead(speedDetector.getDownSpeed(), bytesRead)
                    }
                }
                // The -1 check keeps the end-of-stream marker out of the recorded download flow.
                if (bytesRead != -1L && speedDetector.shouldRecordFlow()) {
                    speedDetector.recordDownFlow(bytesRead)
                }
                // Returned unchanged, so callers still see -1 at end of stream and the true count
                // otherwise.
                return bytesRead
            }
        }
    }
}
