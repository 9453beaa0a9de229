/*
 * Checks what happens when Cronet is requested but cannot start. CRONET_INIT_FAIL is reported and
 * CRONET_INIT_SUCCESS never is. Uploads still go out, the guru_anm user property stays "default",
 * and that value is carried in each event's properties.
 */
package guru.core.analytics

import android.os.Looper
import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CronetTest {

    @Test
    fun cronetWithoutPlayServices_reportsTheFailureAndOkHttpCarriesOn() {
        val analytics = TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(
                TestSupport.context, startUploadDelayInSecond = 0, isEnableCronet = true,
                uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
            )
        }
        // Idling the main looper one simulated second at a time lets posted start-up work run
        // until the failure callback arrives.
        waitUntil("CRONET_INIT_FAIL") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            messagesOf(AnalyticsCode.CRONET_INIT_FAIL.code).isNotEmpty()
        }
        assertTrue(messagesOf(AnalyticsCode.CRONET_INIT_SUCCESS.code).isEmpty())
        // peakUserProperties reads the value synchronously, without the getUserProperties
        // callback.
        assertEquals("default", analytics.peakUserProperties()["guru_anm"])
        analytics.logEvent("plain", options = AnalyticsOptions(0))
        assertEquals("default", waitForEvent("plain").getAsJsonObject("properties").get("guru_anm").asString)
    }
}
