/*
 * Shows an app's setup: it registers a statistics sink and a trace uploader, attaches the SDK to
 * an OkHttpClient builder, waits for the cloud trace setting, and then makes one GET to a local
 * MockWebServer. The sink prints a few statistics keys, and the uploader prints each span's id and
 * result.
 */
package com.heytap.nearx.okhttp

import android.content.Context
import com.heytap.nearx.okhttp.extension.HeyCenterHelper
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.trace.AppTraceConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress

/** What an app does: turn the SDK on with HeyCenterHelper.build, then call through the client (stand-ins on 127.0.0.1). */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val app: Context = RuntimeEnvironment.getApplication()
        SetupExample.start(app).use { servers ->
            servers.publishTraceSetting(version = 1, sampleRatio = 100, upload = 1)
            val origin = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
            origin.enqueue(MockResponse().setBody("hello from the origin"))
            val stats = object : StatisticCallback {
                override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) =
                    println("statistics $categoryId/$eventId: " + map.filterKeys { it in setOf("target_ip", "code", "dns_time", "connect_time") })
            }
            val trace = AppTraceConfig(true, uploader = { println("trace span ${it.traceId}: result ${it.result}") })
            val builder = OkHttpClient.Builder()
            // build attaches the SDK to the builder, so it has to run before builder.build()
            // creates the client.
            HeyCenterHelper.build(builder, servers.config(stats, trace))
            val client = builder.build()

            // Waits at most 100 × 50 ms, five seconds, for at least one cloud check and a stored
            // trace setting with upload enabled; the print below shows what was stored either way.
            for (i in 0 until 100) if (servers.cloudChecks() > 0 && TraceSettingCache.get(SetupExample.PRODUCT_ID, null).isUploadEnabled()) break else Thread.sleep(50)
            println("cloud config: ${servers.cloudChecks()} update check(s), trace setting version 1 stored: sampling " +
                "${TraceSettingCache.get(SetupExample.PRODUCT_ID, null).samplingRate()}%")

            val url = "http://${SetupExample.HOST}:${origin.port}/greeting"
            client.newCall(Request.Builder().url(url).build()).execute().use {
                println("GET $url -> ${it.code()} \"${it.body()!!.string()}\" (HTTP DNS queries: ${servers.dnsQueries()})")
            }
            // Waits half a second before stopping the origin, leaving time for any output that
            // comes after execute returns.
            Thread.sleep(500)
            origin.shutdown()
        }
    }
}
