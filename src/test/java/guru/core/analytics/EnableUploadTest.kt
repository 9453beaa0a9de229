/*
 * Checks setEnableUpload. While it is false, events are stored but not sent. Turning it back on
 * sends the held rows along with new ones, and each call reports ENABLE_UPLOAD with its flag as
 * JSON. A second test checks that a removed handler gets no more callbacks.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.received
import guru.core.analytics.TestSupport.settle
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnableUploadTest {

    @Test
    fun setEnableUpload_holdsUploadsUntilEnabledAgain() {
        val analytics = TestSupport.analytics()
        waitForEvent("first_open")
        analytics.setEnableUpload(false)
        analytics.logEvent("held", options = AnalyticsOptions(0))
        waitUntil("held stored") { pendingRows().any { it.event == "held" } }
        // settle lets pending work run first, so a wrongly sent upload would have had time to
        // arrive before the emptiness check.
        settle()
        assertTrue(received("held").isEmpty())

        analytics.setEnableUpload(true)
        analytics.logEvent("released", options = AnalyticsOptions(0))
        waitForEvent("held")
        waitForEvent("released")
        // takeLast(2) checks only the two calls made here, in order, whatever was reported before
        // them.
        assertEquals(listOf("{\"enable\":false}", "{\"enable\":true}"), messagesOf(AnalyticsCode.ENABLE_UPLOAD.code).takeLast(2))
    }

    @Test
    fun eventHandlers_getCallbacksUntilRemoved() {
        val analytics = TestSupport.analytics()
        val codes = mutableListOf<Int>()
        // Start-up callbacks may still arrive from background threads: only ENABLE_UPLOAD counts.
        val handler: (Int, String?) -> Unit = { code, _ -> if (code == AnalyticsCode.ENABLE_UPLOAD.code) codes += code }
        analytics.addEventHandler(handler)
        analytics.setEnableUpload(true)
        // The setEnableUpload that follows comes after removal, so codes must hold one entry, not
        // two.
        analytics.removeEventHandler(handler)
        analytics.setEnableUpload(true)
        assertEquals(listOf(AnalyticsCode.ENABLE_UPLOAD.code), codes)
    }
}
