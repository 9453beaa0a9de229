/*
 * Checks what the mock collector receives from one shared initialize, which sets X-APP-ID and
 * X-DEVICE-INFO. It covers the request headers and path, ids and typed params, user properties,
 * the event counters, and the shift of event times to the server's Date header. Each test reads
 * back through TestSupport.received(), which accumulates every request made in this JVM.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.baseUrl
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.listener
import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.param
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.received
import guru.core.analytics.TestSupport.requests
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import java.util.Date
import okhttp3.Headers
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Each access reconnects Wi-Fi, but the initialize below runs only on the first access in this
     * JVM.
     */
    private val analytics: GuruAnalytics
        get() = TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(
                context, startUploadDelayInSecond = 0, uploadEventBaseUrl = baseUrl, eventHandlerCallback = listener,
                xAppId = "app-1", xDeviceInfo = "info-1",
            )
        }

    @Test
    fun initialize_startsOnceSendsFirstOpenWithHeadersAndKeepsTheUrl() {
        // This second initialize has a different URL. The asserts below show that
        // STATE_INITIALIZED fires once and the stored URL stays baseUrl.
        analytics.initialize(context, uploadEventBaseUrl = "http://127.0.0.1:1/")

        // first_open goes out by itself, without any logEvent call.
        waitForEvent("first_open")
        // waitForEvent has filled requests, so first() is the earliest request the collector got.
        val (request, batch) = requests.first()
        assertEquals("/event", request.path)
        assertEquals("app-1", request.getHeader("X-APP-ID"))
        assertEquals("info-1", request.getHeader("X-DEVICE-INFO"))
        assertEquals("gzip", request.getHeader("Content-Encoding"))
        // The body's appId is the package name, not the X-APP-ID header value.
        assertEquals(context.packageName, batch.getAsJsonObject("deviceInfo").get("appId").asString)
        assertEquals(1, messagesOf(AnalyticsCode.STATE_INITIALIZED.code).size)
        assertEquals(baseUrl, PreferencesManager.getInstance(context).uploadEventBaseUrl)
        waitUntil("STATE_START_WORK") { messagesOf(AnalyticsCode.STATE_START_WORK.code).isNotEmpty() }
        // Even after work has started, first_open has been sent only once.
        assertEquals(1, received("first_open").size)
        assertFalse(PreferencesManager.getInstance(context).isFirstOpen!!)
    }

    @Test
    fun logEvent_uploadsTheEventWithItsIdsScreenAndParamsThenDeletesIt() {
        analytics.setDeviceId("device-1")
        analytics.setUid("uid-1")
        analytics.setAdjustId("adjust-1")
        analytics.setAdId("ad-1")
        analytics.setFirebaseId("firebase-1")
        analytics.setScreen("shop")
        // The positional arguments are category, name, value, params and options.
        analytics.logEvent("purchase", "gems", "pack", 9.5, mapOf("count" to 2, "sale" to true, "none" to null), AnalyticsOptions(0))

        val event = waitForEvent("purchase")
        val ids = event.getAsJsonObject("ids")
        listOf("deviceId" to "device-1", "uid" to "uid-1", "adjustId" to "adjust-1", "adId" to "ad-1", "firebaseId" to "firebase-1")
            .forEach { (key, value) -> assertEquals(value, ids.get(key).asString) }
        // Each param is an object keyed by its type: "s" for a string, "d" for a double, "i" for
        // an int. setScreen arrives as screen_name.
        assertEquals("shop", event.param("screen_name")!!.get("s").asString)
        assertEquals("gems", event.param("item_category")!!.get("s").asString)
        assertEquals("pack", event.param("item_name")!!.get("s").asString)
        assertEquals(9.5, event.param("value")!!.get("d").asDouble, 0.0)
        assertEquals(2, event.param("count")!!.get("i").asInt)
        // A Boolean travels as the string "true", and a null param is dropped entirely.
        assertEquals("true", event.param("sale")!!.get("s").asString)
        assertNull(event.param("none"))
        waitUntil("UPLOAD_SUCCESS with purchase") { messagesOf(AnalyticsCode.UPLOAD_SUCCESS.code).any { it!!.contains("purchase") } }
        // The row is deleted once its batch succeeds.
        assertTrue(pendingRows().none { it.event == "purchase" })
        // The HTTP logger writes responses under the AnalyticsResponse tag.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsResponse").any { it.msg.startsWith("<-- 200") })
    }

    @Test
    fun userProperties_travelWithEventsAfterQueuedUpdates() {
        analytics.setUserProperty("plan", "gold")
        analytics.setUserProperty("tier", "2")
        analytics.removeUserProperty("tier")
        var seen: Map<String, String>? = null
        // The callback is asynchronous, so the map is copied and the test waits for it.
        analytics.getUserProperties { seen = HashMap(it) }
        waitUntil("the properties callback") { seen != null }
        // The removal queued after the set is applied, so tier is gone; guru_anm is present
        // without the test setting it.
        assertEquals(mapOf("guru_anm" to "default", "plan" to "gold"), seen)
        assertEquals(seen, analytics.peakUserProperties())
        analytics.removeUserProperties(setOf("plan"))
        // The removal of plan is applied before this event is built, so only guru_anm travels with
        // it.
        analytics.logEvent("after_props", options = AnalyticsOptions(0))

        val properties = waitForEvent("after_props").getAsJsonObject("properties")
        assertEquals(setOf("guru_anm"), properties.keySet())
    }

    @Test
    fun eventsStatics_countLoggedAndUploadedEvents() {
        analytics.logEvent("counted", options = AnalyticsOptions(0))
        waitForEvent("counted")
        // The uploaded counter matches the number of events the collector has seen in this JVM.
        // eventCountAll also counts rows not yet sent, so it can only be at least that number.
        waitUntil("the uploaded count") { analytics.getEventsStatics().eventCountUploaded == received().size }
        assertTrue(analytics.getEventsStatics().eventCountAll >= received().size)
    }

    @Test
    fun responseDate_movesEventTimesToServerTime() {
        // One day ahead: 24 × 3,600,000 = 86,400,000 ms.
        val serverTime = System.currentTimeMillis() + 24 * 3600_000L
        // Headers.Builder.add formats the Date value as an HTTP date, which has one-second
        // precision.
        TestSupport.response = { MockResponse().setHeaders(Headers.headersOf("Content-Length", "0").newBuilder().add("Date", Date(serverTime)).build()) }
        analytics.logEvent("calibrate", options = AnalyticsOptions(0))
        waitUntil("the calibrating response") { messagesOf(AnalyticsCode.UPLOAD_SUCCESS.code).any { it!!.contains("calibrate") } }
        TestSupport.response = { MockResponse() }
        analytics.logEvent("calibrated", options = AnalyticsOptions(0))

        val at = waitForEvent("calibrated").get("at").asLong
        // The tolerance of ±60 s covers the Date header's rounding and the delay between requests.
        // For example, a clock at T must produce an at value near T + 86,400,000.
        assertTrue("at $at, server $serverTime", at in serverTime - 60_000..serverTime + 60_000)
    }
}
