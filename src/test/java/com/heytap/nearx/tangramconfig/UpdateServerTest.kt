/*
 * Robolectric tests that run a CloudConfigCtrl against a local CloudConfigServer. Each test
 * publishes configs on the server, builds a controller with build(), and waits on the SDK worker
 * with drain(). It then checks the server's request log and the events the state listener
 * recorded. Configs must be published before build(), because build() drains the start-up work
 * before it returns. The listener fills events and paths, which the assertions read; close() stops
 * the server, clears the MspKit service hook and restores the static gatewayCheckInterval that one
 * test changes by reflection.
 */
package com.heytap.nearx.tangramconfig

import android.database.sqlite.SQLiteDatabase
import com.heytap.mspsdk.core.MspKit
import com.heytap.nearx.tangramconfig.api.ConfigInfoProvider
import com.heytap.nearx.tangramconfig.api.ConfigStateListener
import com.heytap.nearx.tangramconfig.impl.SimpleAreaHost
import com.heytap.nearx.tangramconfig.reactive.ExecutorHolder
import com.heytap.nearx.tangramconfig.reactive.Observable
import com.heytap.nearx.tangramconfig.server.CloudConfigServer
import com.heytap.nearx.tangramconfig.task.DelayController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.security.KeyPairGenerator
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateServerTest {
    /**
     * Config type fetched through ctrl.create(); its all() emits the hosts read from the SQLite
     * file that db() builds, and its simple name is its config code (see configInfo).
     */
    interface Hosts {
        fun all(): Observable<List<AreaHostEntity>>
    }

    /**
     * Config type whose update reports, as content, the path of the stored file, which the tests
     * read or check for deletion.
     */
    interface Files {
        fun file(): Observable<File>
    }

    private val context = RuntimeEnvironment.getApplication()
    private val server = CloudConfigServer()
    /**
     * Listener log, as "name/version" on update and "failed name/step" on failure; a copy-on-write
     * list so the test thread can read it while the listener adds to it.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Content of each update keyed by "name/version"; for Files it is a file path, e.g.
     * paths["Files/1"] names the file holding "f1".
     */
    private val paths = HashMap<String, String>()

    /**
     * Private static field of CloudConfigCtrl, opened by reflection so a test can set it to 0;
     * getInt(null) and setInt(null, …) work because the field is static.
     */
    private val gatewayInterval = CloudConfigCtrl::class.java.getDeclaredField("gatewayCheckInterval").apply { isAccessible = true }
    /**
     * Read when the test instance is built, before any test changes the field, so close() can put
     * it back.
     */
    private val gatewayDefault = gatewayInterval.getInt(null)

    @After
    fun close() {
        server.close()
        // Removes the kit hook that the kit test installs, so later tests fetch every config from
        // the server.
        MspKit.get(context).service = null
        // Restores the throttle lowered in the version-hint test so it does not carry into the
        // next test.
        gatewayInterval.setInt(null, gatewayDefault)
    }

    /** Waits until the SDK's one worker thread has run everything queued so far (checks, downloads, re-emissions). */
    private fun drain() = repeat(3) {
        // Each round queues a marker behind all pending work and waits for it; three rounds also
        // cover up to two levels of work that earlier tasks queue in turn.
        val done = CountDownLatch(1)
        ExecutorHolder.execute { done.countDown() }
        // The 20-second bound makes a stuck worker fail the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS))
    }

    private fun db(vararg hosts: String): ByteArray {
        // The file name comes from the joined hosts, e.g. db("h2", "h3") writes "hh2, h3.db", and
        // any old copy is deleted so rows never pile up across runs.
        val file = File(context.cacheDir, "h${hosts.joinToString()}.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE config (data1 TEXT, data2 TEXT)")
            // One row per host, with the host bound into data1 and "CN" in data2.
            hosts.forEach { db.execSQL("INSERT INTO config VALUES (?, 'CN')", arrayOf(it)) }
        }
        // Read after use() has closed the database, so the bytes are the complete file.
        return file.readBytes()
    }

    private fun build(productId: String, env: ApiEnv = ApiEnv.TEST): CloudConfigCtrl {
        val codes = object : ConfigInfoProvider {
            // The config code is the interface's simple name, so Hosts::class maps to ("Hosts",
            // -1) and matches the name given to publish().
            override fun configInfo(config: Class<*>): Pair<String?, Int> = Pair(config.simpleName, -1)
        }
        val listener = object : ConfigStateListener {
            override fun onConfigUpdated(configType: Int, configName: String, version: Int, content: String) {
                events.add("$configName/$version")
                paths["$configName/$version"] = content
            }

            override fun onConfigLoadFailed(configType: Int, configName: String, step: Int, message: Throwable?) {
                events.add("failed $configName/$step")
            }
        }
        val builder = CloudConfigCtrl.Builder().setProductId(productId).setEnv(env).setStateListener(listener)
            .setServiceEnv(codes, Hosts::class.java, Files::class.java)
        // Only RELEASE builds get an explicit area host, pointing at the local server.
        if (env == ApiEnv.RELEASE) builder.setAreaHost(SimpleAreaHost(server.url))
        // Drains so the start-up check and its downloads have finished before the caller asserts.
        return builder.build(context).also { drain() }
    }

    /**
     * Download paths have the form /download/<product>/<config>/<version>, e.g.
     * /download/u1/Hosts/2.
     */
    private fun downloads() = server.requests.filter { it.startsWith("/download/") }

    @Test
    fun checkDownloadsVerifiesStoresNotifiesAndDeletes() {
        // publish takes the product, config code, config type, version and content; Hosts is type
        // 1 and Files type 2, both at version 1 here.
        server.publish("u1", "Hosts", 1, 1, db("h1"))
        server.publish("u1", "Files", 2, 1, "f1".toByteArray())
        val ctrl = build("u1")
        val hosts = CopyOnWriteArrayList<List<String>>()
        ctrl.create(Hosts::class.java).all().subscribe { list -> hosts.add(list.map { it.host }) }
        drain()
        // The subscriber's latest emission is the list the assertions check.
        assertEquals(listOf("h1"), hosts.last())
        assertEquals("f1", File(paths["Files/1"]!!).readText())

        server.publish("u1", "Hosts", 1, 2, db("h2", "h3"))
        ctrl.checkUpdate(true)
        drain()
        assertEquals(listOf("h2", "h3"), hosts.last())
        // A second check with nothing new must fetch nothing: the log holds exactly three
        // downloads, with Files fetched once.
        ctrl.checkUpdate(true)
        drain()
        assertEquals(listOf("/download/u1/Hosts/1", "/download/u1/Files/1", "/download/u1/Hosts/2"), downloads())

        // A new P-256 key the server does not sign with, so version 3 signed with it must be
        // refused.
        val stranger = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        server.publish("u1", "Hosts", 1, 3, db("forged"), stranger.private)
        ctrl.checkUpdate(true)
        drain()
        // The refusal is reported with step -11, and the subscriber keeps the version-2 hosts.
        assertTrue(events.contains("failed Hosts/-11"))
        assertEquals(listOf("h2", "h3"), hosts.last())

        server.withdraw("u1", "Files")
        ctrl.checkUpdate(true)
        drain()
        // Withdrawing Files is reported as version -1, and the file stored for version 1 is
        // deleted.
        assertTrue(events.contains("Files/-1"))
        assertFalse(File(paths["Files/1"]!!).exists())
    }

    @Test
    fun newerVersionHintTriggersCheckAndThrottleHolds() {
        server.publish("u2", "Hosts", 1, 1, db("h1"))
        val ctrl = build("u2")
        // Counts the start-up check and later checks by their request path.
        val checks = { server.requests.count { it == "/v5/sdk/u2/checkUpdate" } }
        // one start-up check; the announced version being fetched asks for no other
        assertEquals(1, checks())
        // checkUpdate(false) returns false right after the start-up check.
        assertFalse(ctrl.checkUpdate(false))
        // With the gateway interval at 0, only the version hint decides whether a check is made.
        gatewayInterval.setInt(null, 0)
        val version = ctrl.getCurrentConfigInfo().second
        // A hint equal to the current version makes no request; a hint one above it makes the
        // second check, which fetches Hosts/2.
        ctrl.notifyUpdate(version)
        drain()
        assertEquals(1, checks())
        server.publish("u2", "Hosts", 1, 2, db("h2"))
        ctrl.notifyUpdate(version + 1)
        drain()
        assertEquals(2, checks())
        assertTrue(events.contains("Hosts/2"))
    }

    @Test
    fun kitSuppliesItsConfigsAndTheRestComeFromTheServer() {
        server.publish("u6", "Hosts", 1, 1, db("h1"))
        // Written first, so the location the kit reports exists.
        val synced = File(context.cacheDir, "kit-files").apply { writeText("from-kit") }
        // Kit hook: it answers "true" to isConfigEnabled and, for sync requests naming Files,
        // returns Files version 4 stored at the synced file; every other call gets null.
        MspKit.get(context).service = { method, request ->
            when (method) {
                "isConfigEnabled" -> "true"
                "sync" -> if ("Files" in request) "{productId: u6, productMaxVersion: 5, configs: [{configCode: Files, " +
                    "configType: 2, version: 4, content: kit, location: '${synced.path}'}]}" else null
                else -> null
            }
        }
        build("u6")
        assertTrue(events.containsAll(listOf("Files/4", "Hosts/1")))
        assertEquals("from-kit", File(paths["Files/4"]!!).readText())
        // Files is never published for u6, so only Hosts is downloaded, and Files/4 comes from the
        // kit alone.
        assertEquals(listOf("/download/u6/Hosts/1"), downloads())
    }

    @Test
    fun delayControllerSpreadsChecksByServerIntervals() {
        val ctrl = build("u3")
        val delay = DelayController(ctrl)
        // With only these keys set and nothing stored, the controller counts as decentralized.
        delay.updateParams(true, "u3-interval", "u3-last", "")
        assertTrue(delay.isDecentralized())
        // The test pins outcomes only: these strings turn decentralization off, and the spaced
        // six-field one lets a request through until a timestamp is stored.
        delay.storeIntervalParams("u3-interval", "0,1,1,10080,3,10")
        assertFalse(delay.isDecentralized())
        delay.storeIntervalParams("u3-interval", "1,60,60,1,3")
        assertFalse(delay.isDecentralized())
        delay.storeIntervalParams("u3-interval", "1, 60, 60, 1, 2, 5")
        assertTrue(delay.shouldRequest())
        delay.storeTimestamp("u3-last", System.currentTimeMillis())
        assertFalse(delay.shouldRequest())
        // The first three delays lie between 0 and 300000 ms, and the fourth call gives exactly 1.
        repeat(3) { assertTrue(delay.getDelayTime() in 0..5 * 60_000L) }
        assertEquals(1L, delay.getDelayTime())
    }

    @Test
    fun regionHostFollowsTheSystemRegion() {
        // The region is read from this system property, overridden through Robolectric's shadow
        // before each build.
        ShadowSystemProperties.override("ro.oppo.regionmark", "IN")
        val foreign = build("u4", ApiEnv.RELEASE)
        // A DynamicAreaHost initialised from the controller picks the SEA host for IN, while the
        // CN host is picked for OC.
        assertEquals(com.heytap.nearx.tangramconfig.api.AreaCode.SEA.host(), DynamicAreaHost().apply { init(foreign) }.getHost())
        assertEquals("IN", foreign.regionCode)
        ShadowSystemProperties.override("ro.oppo.regionmark", "OC")
        val home = build("u5", ApiEnv.RELEASE)
        assertEquals(com.heytap.nearx.tangramconfig.api.AreaCode.CN.host(), DynamicAreaHost().apply { init(home) }.getHost())
    }
}
