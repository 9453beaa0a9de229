/*
 * Checks that with debug and persistableLog on, zipLogs builds a zip holding main.log and
 * event.dat files, and that the event text includes the logged event. It also checks that
 * setDebug(false) switches debug off and that zipLogs gives null once external storage is removed.
 */
package guru.core.analytics

import android.os.Environment
import guru.core.analytics.TestSupport.baseUrl
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.data.model.AnalyticsOptions
import java.util.zip.ZipFile
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class LogsTest {

    @Test
    fun persistableLog_writesTheLogFilesThatZipLogsZips() {
        // zipLogs depends on this state; once it reads as removed, the last call gives null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val analytics = TestSupport.analytics {
            GuruAnalytics.INSTANCE.initialize(context, startUploadDelayInSecond = 0, uploadEventBaseUrl = baseUrl, debug = true, persistableLog = true)
        }
        assertTrue(analytics.isDebug())
        analytics.logEvent("logged", options = AnalyticsOptions(0))
        waitForEvent("logged")

        val zip = analytics.zipLogs(context)!!
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        assertTrue(names.toString(), names.any { it.startsWith("main.log") } && names.any { it.startsWith("event.dat") })
        // The entry ending in .lck is skipped, so the text read comes from the event.dat file
        // itself.
        val events = ZipFile(zip).use { file -> file.getInputStream(file.entries().toList().first { it.name.startsWith("event.dat") && !it.name.endsWith(".lck") }).reader().readText() }
        assertTrue(events, events.contains("logged"))

        analytics.setDebug(false)
        assertFalse(analytics.isDebug())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        assertNull(analytics.zipLogs(context))
    }
}
