/*
 * Checks the cloud config controller end to end under Robolectric. Config packages signed with an
 * EC key come in as byte loaders, as asset files or as downloads from a local CloudConfigServer.
 * Service interfaces made by the controller read them as observables or as plain values. A
 * listener records load, update and failure events into queues that the tests read with a 20 s
 * timeout per poll. Further tests cover the converter from stored rows to annotated entity fields,
 * and the filter that lets one request go out for each set of pending config names. The public key
 * given to TestEnv must match the key that signed each package.
 */
package com.heytap.nearx.tangramconfig

import android.database.sqlite.SQLiteDatabase
import com.heytap.env.TestEnv
import com.heytap.nearx.tangramconfig.annotation.CountryCode
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.AreaHostSource
import com.heytap.nearx.tangramconfig.api.ByteLoader
import com.heytap.nearx.tangramconfig.api.ConfigInfoProvider
import com.heytap.nearx.tangramconfig.api.ConfigStateListener
import com.heytap.nearx.tangramconfig.api.Convertible
import com.heytap.nearx.tangramconfig.bean.ConfigBean
import com.heytap.nearx.tangramconfig.bean.ConfigInfo
import com.heytap.nearx.tangramconfig.convert.EntityConverter
import com.heytap.nearx.tangramconfig.net.NetworkCallback
import com.heytap.nearx.tangramconfig.reactive.ExecutorHolder
import com.heytap.nearx.tangramconfig.reactive.Observable
import com.heytap.nearx.tangramconfig.server.CloudConfigServer
import com.heytap.nearx.tangramconfig.task.TaskFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloudConfigCtrlTest {
    /**
     * codes maps each interface to its simple name, so Hosts, Files and Missing are the config
     * codes packed below.
     */
    interface Hosts {
        fun all(): Observable<List<AreaHostEntity>>
        fun byCountry(@CountryCode country: String): List<AreaHostEntity>
    }

    interface Files {
        fun file(): Observable<File>
        fun current(): File?
    }

    interface Missing {
        fun entity(): Observable<AreaHostEntity>
    }

    /**
     * Target of the converter. FieldIndex n maps a field to column data n. bad keeps 7 because
     * "n/a" does not parse, absent keeps 5 because data9 is missing, and out keeps "keep" because
     * there is no data101.
     */
    class Typed {
        @FieldIndex(1) var s = ""
        @FieldIndex(2) var sh: Short = 0
        @FieldIndex(3) var i: Int? = 0
        @FieldIndex(4) var l = 0L
        @FieldIndex(5) var f = 0f
        @FieldIndex(6) var d = 0.0
        @FieldIndex(7) var b = false
        @FieldIndex(8) var bad = 7
        @FieldIndex(9) var absent = 5
        @FieldIndex(101) var out = "keep"
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A new 256-bit EC key pair. keys signs the accepted packages, and its public half goes to
     * TestEnv.
     */
    private fun keyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val keys = keyPair()
    private val codes = object : ConfigInfoProvider {
        override fun configInfo(config: Class<*>): Pair<String?, Int> = Pair(config.simpleName, -1)
    }

    /**
     * Signs the content with CloudConfigServer.pack under the given code, type and version, and
     * returns the bytes as a loader. The default signer matches the key given to TestEnv.
     */
    private fun pack(code: String, type: Int, version: Int, content: ByteArray, signer: KeyPair = keys): ByteLoader {
        val bytes = CloudConfigServer.pack(code, type, version, content, signer.private)
        return object : ByteLoader {
            override fun readBytes() = bytes
        }
    }

    /**
     * Builds an SQLite file with one config table of three text columns and returns its bytes,
     * used as the content of type 1 packages. The delete first keeps rows from an earlier run out.
     */
    private fun db(version: Int, vararg rows: Array<String>): ByteArray {
        val file = File(context.cacheDir, "rows$version.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE config (data1 TEXT, data2 TEXT, data3 TEXT)")
            rows.forEach { db.execSQL("INSERT INTO config VALUES (?, ?, ?)", it) }
        }
        return file.readBytes()
    }

    private fun build(productId: String, loaders: List<ByteLoader>, listener: ConfigStateListener): CloudConfigCtrl {
        // Points the test environment at a local URL and the hex of the public key, so only
        // packages signed by keys are expected to load.
        TestEnv.setCloudConfig("http://127.0.0.1:9", keys.public.encoded.joinToString("") { "%02x".format(it) })
        val host = object : AreaHostSource {
            override fun getHost() = TestEnv.cloudConfigUrl()
            // Adds the loaders as interceptors while the controller initialises, after the system
            // region host has been set up.
            override fun init(config: CloudConfigCtrl) {
                SystemRegionHost().init(config)
                loaders.forEach { config.addInterceptor(it) }
            }
        }
        return CloudConfigCtrl.Builder().setProductId(productId).setEnv(ApiEnv.TEST).setAreaHost(host)
            .setStateListener(listener).setServiceEnv(codes, Hosts::class.java, Files::class.java, Missing::class.java)
            .build(context)
    }

    /**
     * Skips values until one matches. The 20 s limit applies to each poll, so the wait can be
     * longer while non-matching values keep arriving.
     */
    private fun <T> LinkedBlockingQueue<T>.next(until: (T) -> Boolean = { true }): T {
        while (true) {
            val value = poll(20, TimeUnit.SECONDS) ?: throw AssertionError("timed out")
            if (until(value)) return value
        }
    }

    @Test
    fun builtInConfigsAreQueriedObservedAndUpdated() {
        val events = LinkedBlockingQueue<String>()
        val listener = object : ConfigStateListener {
            override fun onCacheConfigLoaded(cached: List<ConfigInfo>) =
                events.put("loaded " + cached.sortedBy { it.name }.joinToString { "${it.name}/${it.type}/${it.version}" })

            override fun onConfigUpdated(configType: Int, configName: String, version: Int, content: String) =
                events.put("updated $configName/$version")

            override fun onConfigLoadFailed(configType: Int, configName: String, step: Int, message: Throwable?) =
                events.put("failed $configName/$step")
        }
        val hosts = pack("Hosts", 1, 1, db(1, arrayOf("h1", "CN", "asia"), arrayOf("h2", "US", "america")))
        // Signed by a fresh key that TestEnv does not know, so the loaded event below has no Evil
        // entry.
        val unsigned = pack("Evil", 2, 1, "x".toByteArray(), keyPair())
        val ctrl = build("p1", listOf(hosts, pack("Files", 2, 3, "file-v3".toByteArray()), unsigned), listener)
        // The builder returns the existing controller for the same product id.
        assertSame(ctrl, CloudConfigCtrl.Builder().setProductId("p1").build(context))
        assertEquals("loaded Files/2/3, Hosts/1/1", events.next { it.startsWith("loaded") })

        val lists = LinkedBlockingQueue<List<AreaHostEntity>>()
        // Row (h1, CN, asia) is expected as AreaHostEntity("CN", "h1", "asia", ""), so the entity
        // takes the columns in a different order.
        ctrl.create(Hosts::class.java).all().subscribe { lists.put(it) }
        assertEquals(
            listOf(AreaHostEntity("CN", "h1", "asia", ""), AreaHostEntity("US", "h2", "america", "")),
            lists.next()
        )
        // A country code with no rows, "oc", is expected to return the CN row h1.
        assertEquals(listOf("h1"), ctrl.create(Hosts::class.java).byCountry("oc").map { it.host })

        val files = LinkedBlockingQueue<File>()
        ctrl.createProxy(Files::class.java).file().subscribe { files.put(it) }
        // The file config arrives as a File holding the package content.
        assertEquals("file-v3", files.next().readText())

        val coordinator = ctrl.getConfigCoordinator()
        // Loads a version 2 Hosts table through the coordinator and then announces the update.
        // This fires the listener and pushes the new rows to the earlier subscription.
        coordinator.loadConfigs(context, listOf(pack("Hosts", 1, 2, db(2, arrayOf("h3", "SG", "sea")))), emptyList()) { _, _ -> }
        coordinator.dispatcher.onConfigUpdated(1, "Hosts", 2, "")
        assertEquals("updated Hosts/2", events.next { it.startsWith("updated") })
        // Skips older lists until the one-row version 2 list arrives.
        assertEquals(listOf("h3"), lists.next { it.size == 1 }.map { it.host })

        // The network is reported as down, so Missing, which no loader provides, cannot be
        // fetched.
        ctrl.setService(NetworkCallback::class.java, object : NetworkCallback {
            override fun isNetworkAvailable() = false
        })
        val errors = LinkedBlockingQueue<Throwable>()
        ctrl.create(Missing::class.java).entity().subscribe({ throw AssertionError("no data expected: $it") }, { errors.put(it) })
        // The error callback gets an IllegalStateException, and the listener is expected to report
        // step -4 for Missing.
        assertTrue(errors.next() is IllegalStateException)
        assertEquals("failed Missing/-4", events.next { it.startsWith("failed Missing") })
    }

    @Test
    fun fileConfigReadBeforeItsFirstDownloadGetsTheFileOnceTheServerAnnouncesIt() {
        CloudConfigServer().use { server ->
            val ctrl = CloudConfigCtrl.Builder().setProductId("p4").setEnv(ApiEnv.TEST)
                .setServiceEnv(codes, Files::class.java).build(context)
            val service = ctrl.create(Files::class.java)
            val files = LinkedBlockingQueue<File>()
            service.file().subscribe { files.put(it) }
            // Waits up to 20 s each for three empty tasks on ExecutorHolder, giving work queued
            // there by build and subscribe a chance to run before publishing.
            repeat(3) { CountDownLatch(1).apply { ExecutorHolder.execute { countDown() } }.await(20, TimeUnit.SECONDS) }

            // Publishes Files type 2 version 1 for product p4. checkUpdate(true) then fetches it.
            server.publish("p4", "Files", 2, 1, "f1".toByteArray())
            ctrl.checkUpdate(true)
            assertEquals("f1", files.next().readText())
            // Once the download is done, current() returns the same file without an observable.
            assertEquals("f1", service.current()!!.readText())
        }
    }

    @Test
    fun assetPackagesGivenToTheBuilderAreLoaded() {
        // src/test/assets/Files.cfg: Files, type 2, version 7, "from-asset", signed by the key below
        TestEnv.setCloudConfig("http://127.0.0.1:9", "3059301306072a8648ce3d020106082a8648ce3d030107034200045827b30d0b8bc732" +
            "bc04215d28d9a1a27e2c1b00f78a597efd3b342c382d1b2632a19cff77816c19906eed477d0b3f5b89c4ba0851d1ef50ca91b4f64f299835")
        val assets = LinkedBlockingQueue<String>()
        val listener = object : ConfigStateListener {
            // Only the callback for hard-coded configs is overridden. The other callbacks keep
            // their defaults.
            override fun onHardCodedConfigLoaded(loaded: List<ConfigInfo>) = loaded.forEach { assets.put("${it.name}/${it.version}") }
        }
        val ctrl = CloudConfigCtrl.Builder().setProductId("p5").setEnv(ApiEnv.TEST).setAssetFiles("Files.cfg")
            .setStateListener(listener).setServiceEnv(codes, Files::class.java).build(context)
        assertEquals("Files/7", assets.next())
        val files = LinkedBlockingQueue<File>()
        ctrl.createProxy(Files::class.java).file().subscribe { files.put(it) }
        assertEquals("from-asset", files.next().readText())
    }

    @Test
    fun entityConverterMapsColumnsByFieldIndex() {
        val ctrl = build("p2", emptyList(), ConfigStateListener.getDefault())
        val converter = EntityConverter.factory.createConverter<ConfigBean, Typed>(ctrl, ConfigBean::class.java, Typed::class.java)!!
        // Each value is parsed to its field's type: "12" to Short, 9000000000 to Long (above the
        // Int range), "true" to Boolean.
        val row = mapOf("data1" to "x", "data2" to "12", "data3" to "-3", "data4" to "9000000000", "data5" to "1.5",
            "data6" to "2.25", "data7" to "true", "data8" to "n/a", "data100" to "z")
        val t = converter.convert(ConfigBean(row))!!
        assertEquals(listOf<Any>("x", 12.toShort(), -3, 9000000000L, 1.5f, 2.25, true, 7, 5, "keep"),
            listOf(t.s, t.sh, t.i, t.l, t.f, t.d, t.b, t.bad, t.absent, t.out))
        // Scalar target: column data1 is parsed as an Int.
        val scalar = EntityConverter.factory.createConverter<ConfigBean, Int>(ctrl, ConfigBean::class.java, Int::class.javaObjectType)!!
        assertEquals(42, scalar.convert(ConfigBean(mapOf("data1" to "42"))))
        // For a scalar, transformParams leaves data1 as it is.
        assertEquals(mapOf("data1" to "42"), (scalar as Convertible).transformParams(mutableMapOf("data1" to "42")))
        // For an entity, query keys are field names: i becomes data3 and b becomes data7, and
        // unknown names are dropped.
        assertEquals(mapOf("data3" to "CN", "data7" to "1"),
            (converter as Convertible).transformParams(mutableMapOf("i" to "CN", "b" to "1", "unknown" to "x")))
    }

    @Test
    fun taskFilterDropsKeySetsAPendingTaskCovers() {
        val ctrl = build("p3", emptyList(), ConfigStateListener.getDefault())
        // Reflection reaches the constructor that takes a controller.
        val filter = TaskFilter::class.java.getDeclaredConstructor(CloudConfigCtrl::class.java).newInstance(ctrl)
        // Empty names are dropped. a and b become pending and are returned.
        assertEquals(listOf("a", "b"), filter.filter(listOf("a", "", "b")))
        // The same set in another order is already pending, so null comes back.
        assertNull(filter.filter(listOf("b", "a")))
        // A subset of a pending set also gives null.
        assertNull(filter.filter(listOf("a")))
        // Only c is new, so only c is returned.
        assertEquals(listOf("c"), filter.filter(listOf("a", "b", "c")))
        assertNull(filter.filter(listOf("c")))
        // partly pending: only the new names are asked for
        assertEquals(listOf("d", "e"), filter.filter(listOf("b", "d", "e")))
        // Removing a and b frees them for a new request.
        filter.remove(listOf("a", "b"))
        assertEquals(listOf("a", "b"), filter.filter(listOf("a", "b")))
    }
}
