/*
 * Checks an event logged during the 5-second start delay, before the engine starts. It is held in
 * memory, not stored, and written only once STATE_START_WORK is reported. Its at time is then
 * bounded by how far the clock moved meanwhile.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.handler.AnalyticsCode
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
                TestSupport.context, startUploadDelayInSecond = 5,
                uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
            )
        }
        analytics.setEnableUpload(false)
        val loggedAt = System.currentTimeMillis()
        analytics.logEvent("early")
        val queued = CountDownLatch(1)
        analytics.getUserProperties { queued.countDown() } // runs after the event's delivery
        assertTrue(queued.await(15, TimeUnit.SECONDS))
        assertTrue(pendingRows().none { it.event == "early" }) // delivered, queued, not stored
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60)) // the event waits 60 s before the engine starts

        // STATE_START_WORK marks the engine's start, and the queued event should be stored only
        // after it.
        waitUntil("the engine started") { messagesOf(AnalyticsCode.STATE_START_WORK.code).isNotEmpty() }
        waitUntil("early stored") { pendingRows().any { it.event == "early" } }
        val storedBy = System.currentTimeMillis()
        val at = pendingRows().single { it.event == "early" }.at
        // For example, if the event is logged at T and stored by T+61 s, at must lie between T−60
        // s and T+1 s.
        assertTrue("at $at, logged $loggedAt, stored by $storedBy", at in loggedAt - 60_000..storedBy - 60_000)
    }
}
