package guru.core.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What the tests share. GuruAnalytics.INSTANCE initializes once per process and each test class
 * runs in a JVM of its own, so a class's tests share one [analytics] start.
 */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** (code, message) of every callback of [listener]. */
    val callbacks = CopyOnWriteArrayList<Pair<Int, String?>>()
    val listener: (Int, String?) -> Unit = { code, message -> callbacks += code to message }

    fun messagesOf(code: Int) = callbacks.filter { it.first == code }.map { it.second }

    /** The collector on this machine; [response] answers each request. */
    @Volatile
    var response: () -> MockResponse = { MockResponse() }
    val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = response()
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }
    val baseUrl: String get() = server.url("/").toString()

    private var started = false

    /** Runs [start] (an initialize) once per test JVM, on a connected Wi-Fi network. */
    fun analytics(start: () -> Unit = { GuruAnalytics.INSTANCE.initialize(context, startUploadDelayInSecond = 0, uploadEventBaseUrl = baseUrl, eventHandlerCallback = listener) }): GuruAnalytics {
        connectWifi()
        if (!started) {
            started = true
            start()
        }
        return GuruAnalytics.INSTANCE
    }

    fun connectWifi() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** What an app's merged manifest does through androidx.startup: ProcessLifecycleOwner follows the activities. */
    fun startProcessLifecycle() {
        val initializer = AppInitializer.getInstance(context)
        val discovered = AppInitializer::class.java.getDeclaredField("mDiscovered").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (discovered.get(initializer) as MutableSet<Class<*>>).add(ProcessLifecycleInitializer::class.java)
        initializer.initializeComponent(ProcessLifecycleInitializer::class.java)
    }

    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Rows waiting for upload (status 0), read off the main thread as Room requires. */
    fun pendingRows(): List<EventEntity> = offMain { GuruAnalyticsDatabase.getInstance().eventDao().getAllEvents() }

    fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().let { it.submit(block).get().also { _ -> it.shutdown() } }

    /** Every request the collector has received, with its body un-gzipped and parsed. */
    val requests = CopyOnWriteArrayList<Pair<RecordedRequest, JsonObject>>()

    fun received(): List<JsonObject> {
        while (true) {
            val request = server.takeRequest(50, TimeUnit.MILLISECONDS) ?: break
            val json = GZIPInputStream(request.body.inputStream()).reader().readText()
            requests += request to JsonParser.parseString(json).asJsonObject
        }
        return requests.flatMap { (_, batch) -> batch.getAsJsonArray("events").map { it.asJsonObject } }
    }

    fun received(name: String) = received().filter { it.get("event").asString == name }

    fun waitForEvent(name: String): JsonObject {
        waitUntil("$name at the collector") { received(name).isNotEmpty() }
        return received(name).first()
    }

    /** Lets a short while pass, for the checks that nothing happened. */
    fun settle(millis: Long = 1_500) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun JsonObject.param(key: String): JsonObject? = getAsJsonObject("params").getAsJsonObject(key)
}
