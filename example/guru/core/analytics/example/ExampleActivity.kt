/*
 * Drives the library the way an app would, all through the one shared instance. onCreate calls
 * initialize first, with debug, persisted logs and periodic work on, then sets the identifiers, a
 * screen and a user property before logging three events. onStop prints the event statistics and
 * zips the log files.
 */
package guru.core.analytics.example

import android.app.Activity
import android.os.Bundle
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode

/**
 * The app side of the example: what an app's Activity does with the library. The collector's
 * address comes from the system property collector.url, by default the stand-in on this machine.
 */
class ExampleActivity : Activity() {
    private val analytics = GuruAnalytics.INSTANCE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback turns a numeric code back into its AnalyticsCode name for printing, and
        // prints the bare number when no constant has that code.
        analytics.initialize(
            this,
            uploadEventBaseUrl = System.getProperty("collector.url", "http://127.0.0.1:8765/"),
            debug = true,
            persistableLog = true,
            isInitPeriodicWork = true,
            eventHandlerCallback = { code, message ->
                println("callback ${AnalyticsCode.values().firstOrNull { it.code == code } ?: code}: $message")
            },
        )
        analytics.setDeviceId("example-device")
        analytics.setUid("example-user")
        analytics.setScreen("home")
        analytics.setUserProperty("plan", "free")
        analytics.logEvent("level_up", parameters = mapOf("level" to 2))
        analytics.logEvent("purchase", itemCategory = "gems", itemName = "pack_10", value = 4.99, parameters = mapOf("currency" to "USD"))
        // Priority 0 sends this event out at once; the two events above keep the default priority
        // of 10.
        analytics.logEvent("tutorial_done", options = AnalyticsOptions(priority = 0))
    }

    override fun onStop() {
        super.onStop()
        println("statistics: ${analytics.getEventsStatics()}")
        // zipLogs can give null, as LogsTest expects once storage is removed, so the size is read
        // through a safe call.
        val zip = analytics.zipLogs(this)
        println("logs zipped to: $zip (${zip?.length()} bytes)")
    }
}
