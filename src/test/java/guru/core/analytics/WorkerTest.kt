/*
 * Checks that initialize with isInitPeriodicWork enqueues unique periodic work in a test
 * WorkManager. The test then keeps an event out of the normal upload path by disabling uploads and
 * runs AnalyticsWorker directly twice. Both runs must succeed, the event must reach the collector,
 * and only one PersistentTree may be planted.
 */
package guru.core.analytics

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.AnalyticsWorker
import guru.core.analytics.log.PersistentTree
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class WorkerTest {

    @Test
    fun periodicWork_isEnqueuedAndItsWorkerUploadsPendingEvents() {
        // This must run before initialize, so the enqueue goes to the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val analytics = TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(
                context, startUploadDelayInSecond = 0, isInitPeriodicWork = true,
                uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
            )
        }
        // The enqueue message reports a 6-hour repeat interval with a 15-minute flex.
        assertEquals(listOf("{\"repeatInterval\":\"6h\",\"flexTimeInterval\":\"15m\"}"), messagesOf(AnalyticsCode.PERIODIC_WORK_ENQUEUE.code))
        // single() fails if the unique name has zero or several work entries.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("GuruAnalytics").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // With uploads off, the row waits until the worker runs.
        analytics.setEnableUpload(false)
        analytics.logEvent("for_worker")
        waitUntil("for_worker stored") { pendingRows().any { it.event == "for_worker" } }
        val worker = TestListenableWorkerBuilder.from(context, AnalyticsWorker::class.java).build()
        // Running twice checks that a repeat run still succeeds and does not plant a second tree.
        repeat(2) { assertEquals(ListenableWorker.Result.success(), worker.createWork().blockingGet()) }
        waitForEvent("for_worker")
        assertEquals(1, Timber.forest().count { it is PersistentTree }) // one file log, however many runs
    }
}
