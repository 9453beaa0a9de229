package guru.core.analytics.example

import android.os.Environment
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.TestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The host of the example: Robolectric plays the device, and this does what the system and an
 * app's merged manifest would (Wi-Fi up, storage mounted, WorkManager and the process lifecycle
 * started), starts the Activity, gives its uploads time to reach the collector, then leaves it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        TestSupport.connectWifi()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        WorkManagerTestInitHelper.initializeTestWorkManager(TestSupport.context)
        TestSupport.startProcessLifecycle()

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        repeat(50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        activity.pause().stop()
    }
}
