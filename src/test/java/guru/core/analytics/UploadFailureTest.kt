/*
 * Drives the collector through three phases and checks that rows stay pending while uploads fail
 * and each row goes out exactly once when the collector recovers. The phases are 500 responses,
 * then dropped connections, then plain 200s. Batches are capped at two rows by batchLimit.
 */
package guru.core.analytics

import com.google.gson.JsonParser
import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadFailureTest {

    @Test
    fun failedBatchesStayAndGoOutOnTheNextTriggerInBatchesOfBatchLimit() {
        // This is set before initialize, so the first_open upload at start already gets a 500.
        TestSupport.response = { MockResponse().setResponseCode(500) }
        val analytics = TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(
                TestSupport.context, batchLimit = 2, startUploadDelayInSecond = 0,
                uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
            )
        }
        waitUntil("UPLOAD_FAIL") { messagesOf(AnalyticsCode.UPLOAD_FAIL.code).isNotEmpty() }
        // Each ERROR_RESPONSE message carries the HTTP status as text.
        assertTrue(messagesOf(AnalyticsCode.ERROR_RESPONSE.code).all { it == "500" })
        analytics.logEvent("one")
        analytics.logEvent("two")
        analytics.logEvent("three")
        val names = listOf("first_open", "one", "two", "three")
        waitUntil("the events pending") { pendingRows().map { it.event }.containsAll(names) }
        // The failure count is taken before the switch, so the wait below needs a new failure.
        val failures = messagesOf(AnalyticsCode.UPLOAD_FAIL.code).size
        TestSupport.response = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) } // the server is down
        analytics.logEvent("down", options = AnalyticsOptions(0))
        waitUntil("UPLOAD_FAIL again") { messagesOf(AnalyticsCode.UPLOAD_FAIL.code).size > failures }
        waitUntil("down pending") { pendingRows().map { it.event }.containsAll(names + "down") }
        // Neither failing phase may report a success.
        assertTrue(messagesOf(AnalyticsCode.UPLOAD_SUCCESS.code).isEmpty())

        TestSupport.response = { MockResponse() }
        analytics.logEvent("now", options = AnalyticsOptions(0))
        // the batches the collector accepted, as UPLOAD_SUCCESS reports them
        fun sent() = messagesOf(AnalyticsCode.UPLOAD_SUCCESS.code).map { JsonParser.parseString(it).asJsonObject.get("eventNames").asString.split(",") }
        // sent() splits each UPLOAD_SUCCESS message's comma-joined eventNames into one list per
        // batch.
        waitUntil("every failed row sent") { sent().flatten().containsAll(names + "down" + "now") }
        waitUntil("every row deleted") { pendingRows().isEmpty() }
        // A resent row would show up here: [one, two, one] has 3 entries but only 2 distinct ones.
        assertEquals(sent().flatten().distinct().sorted(), sent().flatten().sorted()) // each row went out once
        // The six rows (first_open, one, two, three, down, now) with a limit of 2 need at least
        // two full batches, and no batch may exceed 2.
        assertTrue(sent().toString(), sent().all { it.size <= 2 } && sent().count { it.size == 2 } >= 2)
    }
}
