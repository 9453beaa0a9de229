/*
 * Checks that setUploadEventBaseUrl is persisted and used. A URL stored before initialize steers a
 * start that passes none. A URL set after the start redirects the next upload to a second
 * MockWebServer and replaces the stored value.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseUrlTest {

    @Test
    fun setUploadEventBaseUrl_isUsedByTheNextStartAndMovesLaterUploads() {
        // a URL set in an earlier run is what a start without uploadEventBaseUrl uses
        GuruAnalytics.INSTANCE.setUploadEventBaseUrl(context, TestSupport.baseUrl)
        // No uploadEventBaseUrl is passed here, so first_open reaching the collector shows that
        // the stored URL was used.
        val analytics = TestSupport.analytics { GuruAnalytics.INSTANCE.initialize(context, startUploadDelayInSecond = 0) }
        waitForEvent("first_open")

        MockWebServer().use { next ->
            next.start(InetAddress.getByName("127.0.0.1"), 0)
            analytics.setUploadEventBaseUrl(context, next.url("/").toString())
            // Priority 0 sends this upload at once, so the request can arrive within the 15-second
            // wait.
            analytics.logEvent("moved", options = AnalyticsOptions(0))

            val request = next.takeRequest(15, TimeUnit.SECONDS)
            assertNotNull(request)
            assertEquals("/event", request!!.path)
            assertEquals(next.url("/").toString(), PreferencesManager.getInstance(context).uploadEventBaseUrl)
        }
    }
}
