/*
 * Wraps a RequestBody so that every chunk it writes passes through a ForwardingSink. When
 * speedManager reports the upload limit as reached, the sink calls beforeWrite and afterWritten
 * around the write, and it feeds byte counts to the SpeedDetector; length and type come unchanged
 * from the wrapped body.
 */
package com.heytap.nearx.okhttp.extension.speed

import com.heytap.nearx.okhttp3.MediaType
import com.heytap.nearx.okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import java.io.IOException

/**
 * @des 上传网络限速
 */
internal class SpeedLimitRequestBody(
        private val requestBody: RequestBody,
        private val speedDetector: SpeedDetector,
        private val speedManager: SpeedManager
) : RequestBody() {

    @Throws(IOException::class)
    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // The wrapped body writes into a new buffer over the throttling sink, so its bytes reach
        // sink only as that buffer emits them.
        val bufferedSink = wrap(sink).buffer()
        requestBody.writeTo(bufferedSink)
        // Pushes bytes still held in the local buffer through the throttling sink; without it, the
        // tail of the body could stay behind when writeTo returns.
        bufferedSink.flush()
    }

    private fun wrap(sink: Sink): Sink {
        return object : ForwardingSink(sink) {
            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                // 判断是否需要限速，如果限速则进行限速操作
                if (!speedManager.isUpFlowLimit()) {
                    // 未达流量阈值，执行正常的写入操作
                    super.write(source, byteCount)
                } else {
                    // 达到流量阈值，执行限速操作
                    speedManager.beforeWrite()
                    super.write(source, byteCount)
                    speedManager.afterWritten(speedDetector.getUpSpeed(), byteCount)
                }

                // Runs after both branches, so flow is counted whether or not throttling applied.
                if (speedDetector.shouldRecordFlow()) {
                    speedDetector.recordUpFlow(byteCount)
                }
            }
        }
    }
}
