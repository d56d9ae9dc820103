package com.heytap.nearx.okhttp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.heytap.httpdns.env.DnsSettings
import com.heytap.httpdns.env.ServerEnv
import com.heytap.httpdns.server.HttpDnsServer
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.tangramconfig.server.CloudConfigServer
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.trace.AppTraceConfig
import java.io.File

/** An app's SDK setup against the stand-ins on 127.0.0.1: the HTTP-DNS server and the cloud-config server. */
class SetupExample private constructor(private val app: Context) : AutoCloseable {
    val dns = HttpDnsServer().apply { addresses[HOST] = listOf(HttpDnsServer.Address("127.0.0.1", 600)) }
    val cloud = CloudConfigServer()

    /** HTTP DNS, statistics into [sink] and tracing on, cloud product [PRODUCT_ID], test environment. */
    fun config(sink: StatisticCallback, trace: AppTraceConfig) = HeyConfig(
        context = app, cloudProductId = PRODUCT_ID, apiEnv = ServerEnv.TEST,
        statConfig = HttpStatConfig(true, 100, sink), appTraceConfig = trace,
        httpDnsConfig = DnsSettings(enable = true, serverUrl = dns.url)
    )

    fun dnsQueries() = dns.requests.count { it.startsWith("/dns") }

    fun cloudChecks() = cloud.requests.count { it.endsWith("/checkUpdate") }

    /** Publishes the cloud trace setting (config code of [AppTraceConfig]) as a one-row config database. */
    fun publishTraceSetting(version: Int, sampleRatio: Int, upload: Int) {
        // One file per version, deleted first so no rows are left over from an earlier run.
        val file = File(app.cacheDir, "trace-$version.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE config (data1 TEXT, data2 TEXT)")
            // A single row: data1 holds the sample ratio and data2 the upload flag, both stored as
            // text.
            it.execSQL("INSERT INTO config VALUES ('$sampleRatio', '$upload')")
        }
        // The config code comes from a default AppTraceConfig, so the setting is published under
        // the same code the SDK reads.
        cloud.publish(PRODUCT_ID, AppTraceConfig().getConfigCode()!!, 1, version, file.readBytes())
    }

    override fun close() {
        dns.close()
        cloud.close()
    }

    companion object {
        const val PRODUCT_ID = "setup-example"
        const val HOST = "api.example.test"

        fun start(app: Context) = SetupExample(app)
    }
}
