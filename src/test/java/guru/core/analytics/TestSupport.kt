package guru.core.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the tests share: the app context, a connected Wi-Fi network, waiting, the database and a collector. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** (code, message) of every callback since [listen]. */
    val callbacks = CopyOnWriteArrayList<Pair<Int, String?>>()
    val listener: (Int, String?) -> Unit = { code, message -> callbacks += code to message }

    fun connectWifi() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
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

    fun MockWebServer.startLocal(): String {
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return url("/").toString()
    }

    /** The events of every batch the collector has received so far, un-gzipped. */
    fun MockWebServer.receivedBatches(): List<JsonObject> {
        val batches = mutableListOf<JsonObject>()
        while (true) {
            val request = takeRequest(100, TimeUnit.MILLISECONDS) ?: return batches
            val json = GZIPInputStream(request.body.inputStream()).reader().readText()
            batches += JsonParser.parseString(json).asJsonObject.also { it.addProperty("path", request.path) }
        }
    }

    fun List<JsonObject>.events(): List<JsonObject> =
        flatMap { batch -> batch.getAsJsonArray("events").map { it.asJsonObject } }

    fun List<JsonObject>.named(name: String): List<JsonObject> = events().filter { it.get("event").asString == name }
}
