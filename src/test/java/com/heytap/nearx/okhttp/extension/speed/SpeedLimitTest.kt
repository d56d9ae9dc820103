/*
 * Times transfers through OkHttpClient's speed dispatcher against a local MockWebServer and
 * compares the measured rate with the configured limit. Each transfer is 192 KiB, and assertRate
 * accepts a measured rate between 0.6 and 1.15 times the expected rate, so both missing throttling
 * and heavy over-throttling fail. The download test also checks the speed listener. The upload
 * test shows the lower bound winning over a smaller share of the base speed.
 */
package com.heytap.nearx.okhttp.extension.speed

import com.heytap.common.listener.SpeedListener
import com.heytap.nearx.okhttp3.MediaType
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.BufferedSink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class SpeedLimitTest {
    private val server = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }
    private val client = OkHttpClient.Builder().build()
    private val size = 192 * 1024L

    @After
    fun tearDown() = server.shutdown()

    /**
     * Rate is size in bytes per elapsed second, divided by expected. Example: 196608 bytes in 0.4
     * s at an expected 524288 B/s gives 491520 / 524288 = 0.9375, which passes.
     */
    private fun assertRate(expected: Long, block: () -> Unit) {
        val start = System.nanoTime()
        block()
        val ratio = size * 1e9 / (System.nanoTime() - start) / expected
        assertTrue("rate/limit = $ratio", ratio in 0.6..1.15)
    }

    @Test
    fun downloadIsSlowedToUpperBoundAndListenerMeasures() {
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(size.toInt()))))
        val downSpeeds = CopyOnWriteArrayList<Long>()
        client.getSpeedDispatcher().apply {
            enableSpeedLimit(true)
            // Downloads are capped at 512 KiB/s, so the 192 KiB body should take about 0.375 s.
            setDownSpeedUpperBound(512 * 1024)
            registerSpeedListener(object : SpeedListener {
                override fun onSpeedChanged(upSpeed: Long, downSpeed: Long) { downSpeeds += downSpeed }
            }, 100, TimeUnit.MILLISECONDS)
        }
        // execute returns once headers arrive, so only reading the body inside assertRate is
        // timed.
        val body = client.newCall(Request.Builder().url(server.url("/").toString()).build()).execute().body!!
        assertRate(512 * 1024) { body.bytes() }
        client.getSpeedDispatcher().unregisterSpeedListener()
        // At least one reading must fall between half and one and a half times the 512 KiB/s cap.
        assertTrue(downSpeeds.toString(), downSpeeds.any { it in 256 * 1024..768 * 1024 })
    }

    @Test
    fun uploadLimitIsShareOfBaseSpeedButNotBelowLowerBound() {
        server.enqueue(MockResponse())
        client.getSpeedDispatcher().apply {
            enableSpeedLimit(true)
            // Taking 0.1 of 2048 KiB/s gives 204.8 KiB/s. That is below the 384 KiB/s lower bound
            // set next, so 384 KiB/s is the expected rate.
            setUpSpeedLimit(0.1, 2048 * 1024)
            setUpSpeedLowerBound(384 * 1024)
        }
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = null
            override fun contentLength() = size
            // Writing happens inside the timed block, in 24 chunks of 8192 bytes, which is exactly
            // size.
            override fun writeTo(sink: BufferedSink) = assertRate(384 * 1024) {
                repeat(size.toInt() / 8192) { sink.write(ByteArray(8192)) }
            }
        }
        client.newCall(Request.Builder().url(server.url("/").toString()).post(body).build()).execute().close()
        // The server received every byte, so throttling slowed the upload without cutting it
        // short.
        assertEquals(size, server.takeRequest().bodySize)
    }
}
