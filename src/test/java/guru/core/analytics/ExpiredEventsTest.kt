/*
 * Checks the start-up cleanup of stored rows. With eventExpiredInDays of 3, an 8-day-old pending
 * row is deleted, but a 5-day-old one survives and is uploaded. A row left in status 1 by an
 * earlier session is made pending again and uploaded.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.offMain
import guru.core.analytics.TestSupport.received
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.handler.AnalyticsCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpiredEventsTest {

    @Test
    fun start_deletesEventsOlderThanSevenDaysAtLeastAndResetsAnEarlierSessionsUploads() {
        // One day in milliseconds: 24 × 3,600,000 = 86,400,000.
        val day = 24 * 3600_000L
        val now = System.currentTimeMillis()
        // Builds a stored row whose id and event are both name, in session "earlier", with
        // priority 10.
        fun row(name: String, status: Int, at: Long) = EventEntity(name, "earlier", "{\"event\":\"$name\"}", "", 10, status, at, name)
        GuruAnalyticsDatabase.initialize(context)
        // offMain runs the insert off the main thread, where Room refuses database calls by
        // default.
        offMain {
            GuruAnalyticsDatabase.getInstance().eventDao()
                .addEvents(listOf(row("old", 0, now - 8 * day), row("recent", 0, now - 5 * day), row("stuck", 1, now)))
        }

        val analytics = TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(
                context, eventExpiredInDays = 3, startUploadDelayInSecond = 0,
                uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
            )
        }
        waitForEvent("stuck")
        waitForEvent("recent")
        waitUntil("DELETE_EXPIRED") { messagesOf(AnalyticsCode.DELETE_EXPIRED.code).isNotEmpty() }
        // Only old counts as expired and only it is deleted, so both counts are 1.
        assertEquals("{\"expiredCount\":1,\"allDeleteCount\":1}", messagesOf(AnalyticsCode.DELETE_EXPIRED.code).single())
        assertEquals(1, analytics.getEventsStatics().eventCountDeleted)
        assertTrue(received("old").isEmpty())
    }
}
