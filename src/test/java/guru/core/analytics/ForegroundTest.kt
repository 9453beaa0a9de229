/*
 * Checks the fg event, whose duration param holds foreground milliseconds. A TestScheduler drives
 * the computation-scheduler timer and the shadow clock gives wall time, so periods and spans are
 * exact. 500 responses keep every fg row stored so it can be counted. The test covers the leftover
 * sent at start, one span per 15 s period, a pause without a stop, and the remainder saved at the
 * stop.
 */
package guru.core.analytics

import android.app.Activity
import android.os.Looper
import com.google.gson.JsonParser
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.settle
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ForegroundTest {

    /**
     * Reads each stored fg row's duration from its JSON params, where the number sits under i,
     * oldest first.
     */
    private fun fgDurations() = pendingRows().filter { it.event == "fg" }.sortedBy { it.at }
        .map { JsonParser.parseString(it.json).asJsonObject.getAsJsonObject("params").getAsJsonObject("duration").get("i").asLong }

    @Test
    fun fgEvents_reportTheForegroundTimeOnceAtThePeriodGiven() {
        val ticks = TestScheduler()
        // Every computation-scheduler task, the fg timer included, now runs only when ticks is
        // advanced or triggered.
        RxJavaPlugins.setComputationSchedulerHandler { ticks }
        TestSupport.response = { MockResponse().setResponseCode(500) } // every row stays to be counted
        val preferences = PreferencesManager.getInstance(context)
        preferences.totalDurationFgEvent = 5_000 // left over from the last run
        val logs = CopyOnWriteArrayList<String>() // the library's own log lines
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logs += message }
        })
        TestSupport.startProcessLifecycle()
        TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(
                context, startUploadDelayInSecond = 0, fgEventPeriodInSeconds = 5,
                uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
            )
        }
        waitUntil("the leftover fg") { fgDurations() == listOf(5_000L) }

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil("LIFECYCLE_START") { messagesOf(AnalyticsCode.LIFECYCLE_START.code).isNotEmpty() }
        waitUntil("the first tick, which marks the start of the foreground span") {
            ticks.triggerActions()
            logs.any { it.startsWith("getFgDuration") }
        }
        // Two hours pass on the clock the duration is measured by, while the scheduler stays put
        // until it is advanced.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        ticks.advanceTimeBy(14, TimeUnit.SECONDS) // a period below 15 s acts as 15 s
        settle()
        // After 14 s no period has ended, so only the leftover row exists.
        assertEquals(listOf(5_000L), fgDurations())
        // The 15th second ends the period and adds a row of exactly 2 × 3,600,000 = 7,200,000 ms.
        ticks.advanceTimeBy(1, TimeUnit.SECONDS)
        waitUntil("the periodic fg") { fgDurations().size == 2 }
        assertEquals(2 * 3600_000L, fgDurations()[1])

        activity.pause() // a dialog over the app: paused, then resumed without a stop
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil("LIFECYCLE_PAUSE") { messagesOf(AnalyticsCode.LIFECYCLE_PAUSE.code).isNotEmpty() }
        val beforeResume = logs.size
        activity.resume()
        // The log after the resume must show isVisible:true before time moves, so that the next
        // span counts as foreground.
        waitUntil("visible again") { logs.drop(beforeResume).any { it.startsWith("getFgDuration") && "isVisible:true" in it } }
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        ticks.advanceTimeBy(15, TimeUnit.SECONDS)
        waitUntil("the fg after the resume") { fgDurations().size == 3 }
        // Only a lower bound is checked, because the idling around the pause also moves the clock.
        assertTrue(fgDurations()[2] >= 2 * 3600_000L)

        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil("LIFECYCLE_PAUSE") { messagesOf(AnalyticsCode.LIFECYCLE_PAUSE.code).size == 2 }
        // After the stop, the time since the last tick is saved in totalDurationFgEvent rather
        // than logged as an fg row.
        waitUntil("the remainder kept for the next start") { preferences.totalDurationFgEvent > 0 }
        assertTrue(preferences.totalDurationFgEvent in 700L..3_000L) // the time from the last tick to the pause
        settle()
        // Still three rows, because the stop adds no fg event of its own.
        assertEquals(3, fgDurations().size)
    }
}
