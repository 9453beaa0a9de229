/*
 * Checks the case where initialize names a main process other than the one running. Periodic work
 * is then not enqueued, and an error_process event carrying the current process name is logged
 * instead.
 */
package guru.core.analytics

import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.param
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.utils.AndroidUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorProcessTest {

    @Test
    fun periodicWorkFromAnotherProcess_logsErrorProcessInstead() {
        TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(
                // batchLimit 1: error_process (priority 10) goes out on its own, not with first_open's upload
                context, batchLimit = 1, startUploadDelayInSecond = 0, isInitPeriodicWork = true, mainProcess = "com.example.app",
                uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
            )
        }
        // The process name is stored as a string param and read through its s field.
        val event = waitForEvent("error_process")
        assertEquals(AndroidUtils.getProcessName(context), event.param("process")!!.get("s").asString)
        // No PERIODIC_WORK_ENQUEUE message means isInitPeriodicWork was not acted on outside the
        // named process.
        assertTrue(messagesOf(AnalyticsCode.PERIODIC_WORK_ENQUEUE.code).isEmpty())
    }
}
