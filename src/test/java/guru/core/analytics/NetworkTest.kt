/*
 * Checks that uploads follow connectivity reported through ConnectivityManager callbacks. With no
 * capabilities on the active network, nothing is sent. Wi-Fi arriving sends the stored first_open,
 * cellular alone is enough to send, and with every network lost new events stay stored. Two
 * onAvailable and two onLost calls give only one NETWORK_AVAILABLE and one NETWORK_LOST message.
 */
package guru.core.analytics

import android.net.ConnectivityManager
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.messagesOf
import guru.core.analytics.TestSupport.pendingRows
import guru.core.analytics.TestSupport.received
import guru.core.analytics.TestSupport.settle
import guru.core.analytics.TestSupport.waitForEvent
import guru.core.analytics.TestSupport.waitUntil
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @Test
    fun uploadsWaitForAConnectionAndStartWhenItComes() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // Empty capabilities make the active network count as unconnected, so first_open is stored
        // but not sent.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        GuruAnalytics.INSTANCE.initialize(
            context, startUploadDelayInSecond = 0, uploadEventBaseUrl = TestSupport.baseUrl, eventHandlerCallback = TestSupport.listener,
        )
        waitUntil("first_open stored") { pendingRows().any { it.event == "first_open" } }
        settle()
        assertTrue(received().isEmpty())

        TestSupport.connectWifi()
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        waitForEvent("first_open")
        // A second network, so that losing Wi-Fi below still leaves one up.
        val cellular = ShadowNetwork.newInstance(7)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cellular); it.onLost(network) }
        GuruAnalytics.INSTANCE.logEvent("on_cellular", options = AnalyticsOptions(0)) // Wi-Fi gone, cellular still up
        waitForEvent("on_cellular")
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cellular) }
        GuruAnalytics.INSTANCE.logEvent("offline", options = AnalyticsOptions(0))
        waitUntil("offline stored") { pendingRows().any { it.event == "offline" } }
        settle()
        assertTrue(received("offline").isEmpty())
        assertEquals(1, messagesOf(AnalyticsCode.NETWORK_AVAILABLE.code).size)
        assertEquals(1, messagesOf(AnalyticsCode.NETWORK_LOST.code).size)
    }
}
