package guru.core.analytics

import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.handler.AnalyticsCode
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PendingEventsTest {

    @Test
    fun eventsLoggedBeforeTheEngineStarts_areStoredWhenItStartsBackdated() {
        val analytics = TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(
                TestSupport.context, startUploadDelayInSecond = 3,
                uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
            )
        }
        analytics.setEnableUpload(false)
        val loggedAt = System.currentTimeMillis()
        analytics.logEvent("early")
        Thread.sleep(1_000) // the event is queued, the engine not yet started
        assertTrue(pendingRows().none { it.event == "early" })
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))

        waitUntil("the engine started") { messagesOf(AnalyticsCode.STATE_START_WORK.code).isNotEmpty() }
        waitUntil("early stored") { pendingRows().any { it.event == "early" } }
        val at = pendingRows().single { it.event == "early" }.at
        assertTrue("at $at, logged $loggedAt", at in loggedAt - 8_000..loggedAt - 6_000)
    }
}
