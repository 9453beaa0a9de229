/*
 * Checks that logEvent stores a row whose JSON params wrap each value by type, with integers under
 * i and strings under s.
 */
package guru.core.analytics

import com.google.gson.JsonParser
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogEventStoreTest {

    @Test
    fun initializeThenLogEvent_storesTheEventWithItsParams() {
        GuruAnalytics.INSTANCE.initialize(context, startUploadDelayInSecond = 0, uploadEventBaseUrl = "http://127.0.0.1:9/")
        // Uploads are turned off right after the start, so the row stays pending to be read.
        GuruAnalytics.INSTANCE.setEnableUpload(false)
        GuruAnalytics.INSTANCE.logEvent("level_up", parameters = mapOf("level" to 3, "mode" to "hard"))

        waitUntil("the level_up row") { pendingRows().any { it.event == "level_up" } }
        // single also fails the test if the event was stored twice.
        val row = pendingRows().single { it.event == "level_up" }
        val params = JsonParser.parseString(row.json).asJsonObject.getAsJsonObject("params")
        assertEquals(3, params.getAsJsonObject("level").get("i").asInt)
        assertEquals("hard", params.getAsJsonObject("mode").get("s").asString)
    }
}
